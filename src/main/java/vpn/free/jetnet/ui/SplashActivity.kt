/*
 * Seeds the server-info addresses on first launch, then opens MainActivity and finishes itself, so
 * Back from the main screen does not return here.
 */
package vpn.free.jetnet.ui

import android.content.Intent
import android.os.Bundle
import com.tencent.mmkv.MMKV
import common.BaseActivity
import vpn.free.jetnet.R

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The server-info addresses start as the shipped ones until a server-info response
        // replaces them.
        val sharedPrefs = MMKV.defaultMMKV()
        // Only a missing value is written, so an address stored earlier survives every launch.
        if (sharedPrefs.decodeString("domain") == null) {
            sharedPrefs.encode("domain", getString(R.string.server_info_url))
        }
        if (sharedPrefs.decodeString("github") == null) {
            sharedPrefs.encode("github", getString(R.string.server_info_fallback_url))
        }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
