/*
 * Small helpers: clipboard text, URL checks, the delay-test address, the stop broadcast, and the
 * countdown starts. Each countdown's minutes come from the default store, with a fixed fallback.
 */
package vpn.free.jetnet.util

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.tencent.mmkv.MMKV
import vpn.free.jetnet.handler.MmkvManager
import vpn.free.jetnet.service.CountdownService
import vpn.free.jetnet.service.V2RayServiceManager
import java.net.MalformedURLException
import java.net.URL

object Utils {
    private const val DEFAULT_DELAY_TEST_URL = "https://www.gstatic.com/generate_204"

    fun getClipboard(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Returns empty text when the clipboard has no clip or its first item has no text.
        return clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    }

    /** Only http and https URLs are valid. */
    fun isValidUrl(value: String?) = try {
        // A null or unparseable value throws MalformedURLException and therefore counts as
        // invalid.
        URL(value).protocol in listOf("http", "https")
    } catch (e: MalformedURLException) {
        false
    }

    /** The address that real pings measure. */
    fun getDelayTestUrl() = MmkvManager.decodeSettingsString("pref_delay_test_url") ?: DEFAULT_DELAY_TEST_URL

    /** Stops the core, the VPN interface and the VPN service, and ends a running countdown. */
    fun stopVService(context: Context) {
        // setPackage keeps the broadcast inside this app, where both the VPN service and
        // CountdownService receive it.
        context.sendBroadcast(Intent(V2RayServiceManager.ACTION_STOP).setPackage(context.packageName))
    }

    fun startCountdownServiceNormal(context: Context) = startCountdownService(context, "countdown_full", "40")

    fun startCountdownServiceReward(context: Context) = startCountdownService(context, "countdown_reward", "120")

    fun startCountdownServiceNoReward(context: Context) = startCountdownService(context, "countdown_normal", "60")

    private fun startCountdownService(context: Context, key: String, defaultMinutes: String) {
        // For example, with no countdown_full stored, the normal start passes "40", which gives a
        // 40-minute countdown.
        val minutes = MMKV.defaultMMKV().decodeString(key, defaultMinutes)
        context.startService(Intent(context, CountdownService::class.java).putExtra(CountdownService.EXTRA_TIME, minutes))
    }
}
