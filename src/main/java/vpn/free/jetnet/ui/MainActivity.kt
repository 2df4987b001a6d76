/*
 * Runs the main screen of a V2Ray-based VPN client: choosing a server, connecting and
 * disconnecting, ad gates around both, and a connection countdown. Remote settings are fetched
 * from the stored "domain" URL, or from the "github" URL when that fails, passed through
 * EncryptionUtil.decrypt and stored field by field in MMKV; imported() then replaces the server
 * list with the "add_config" lines. A connect goes from the fab or the permission result through
 * showAdsOrConnect, startConnecting and connectToServer. Once the ViewModel reports the service
 * running, a real ping follows; success leads through showAdByType to finishAdAndStartCountdown,
 * while failure retries on random servers. The flags stopRequested, adsPending, pingPending,
 * resumed and adType are shared by these callbacks and decide which branch each step takes.
 */
package vpn.free.jetnet.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import common.BaseActivity
import common.PrivacyDialog
import common.ServerAdapter
import helper.ServerTouchCallback
import databinding.ActivityMainBinding
import databinding.CloseDialogBinding
import databinding.RateDialogBinding
import databinding.RateUsBinding
import databinding.ServerListBinding
import databinding.UpdateDialogBinding
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import me.drakeet.support.toast.ToastCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import vpn.free.jetnet.R
import vpn.free.jetnet.extension.toast
import vpn.free.jetnet.handler.MmkvManager
import vpn.free.jetnet.service.V2RayServiceManager
import vpn.free.jetnet.util.EncryptionUtil
import vpn.free.jetnet.util.Utils
import vpn.free.jetnet.util.V2rayConfigUtil
import vpn.free.jetnet.viewmodel.MainViewModel

class MainActivity : BaseActivity(), OnUserEarnedRewardListener, NavigationView.OnNavigationItemSelectedListener {

    private lateinit var binding        : ActivityMainBinding

    /**
     * Chooses the countdown length and countdown service in finishAdAndStartCountdown: "normal",
     * "reward" or "noreward". Any other value starts no countdown, and showAdByType then shows no
     * ad.
     */
    private var   adType                   : String = "normal"
    /**
     * True after the user or a failure ended the connection. While true, pickRandomServer returns
     * at once and its delayed reconnect is skipped, and imported and scheduleServerInfoCheck act
     * even if isRunning is still true. stopVpnService resets it to false, so callers that mean a
     * stop set it to true after calling it.
     */
    private var stopRequested            = false
    /**
     * When true, the isRunning observer does not show the connected state as soon as the service
     * starts. It runs a real ping instead, so the connected state appears only after the ping and
     * any ad.
     */
    private var adsPending               = false
    /**
     * Set when a connect begins; a successful ping while it is true shows an ad before the
     * countdown starts.
     */
    private var   pingPending              = false
    /**
     * True between onResume and onPause. Loaded ads are shown only while it is true, and onPause's
     * delayed check reads it to see whether the user came back.
     */
    private var   resumed                  = false
    /**
     * Device-wide byte totals sampled once in onCreate from TrafficStats.
     */
    private var   rxBytesAtStart           : Long = 0
    private var   txBytesAtStart           : Long = 0
    /**
     * Interstitial for the connect-time ad, set by showAdDialogs; null means nothing has loaded,
     * which the 40 s fallback in showAdDialogs checks.
     */
    private var  interstitialAd         : InterstitialAd? = null
    /**
     * Interstitial for the disconnect ad, set by showDisconnectAd; its 20 s fallback disconnects
     * without an ad while this is null.
     */
    private var  interstitialAdBackup   : InterstitialAd? = null
    private var   rewardedAd               : RewardedAd? = null
    /**
     * Non-cancelable dialog shown while a connect-time ad loads; onPause and the ad fallbacks read
     * isShowing to see whether a connect is still waiting on an ad.
     */
    private var   progressDialog           : AlertDialog? = null
    /**
     * Dialog shown while the disconnect ad loads; onPause dismisses it and disconnects if the user
     * leaves while it is up.
     */
    private var   closeDialog              : AlertDialog? = null
    /**
     * Consent state from the User Messaging Platform. Every ad path needs both adsEnabled and
     * canRequestAds() to be true, so while this is null no ad is requested.
     */
    var  consentInfo            : ConsentInformation? = null
        private set
    private var itemTouchHelper         : ItemTouchHelper? = null

    /**
     * Counts consecutive failed pings while auto-server is on. A successful connect or a give-up
     * resets it.
     */
    private var failCount: Int = 0
    /**
     * Set in onResume from the stored "show_ads" value; when false every path connects or
     * disconnects without ads.
     */
    var adsEnabled = true
        private set

    val viewModel: MainViewModel by viewModels()

    /**
     * Shows the promotional banner only when "show_banner" is "show" and the countdown layout is
     * GONE, so it never covers a running countdown. The text, button label and URL are the values
     * fetchServerInfo stored; before any fetch they fall back to "0".
     */
    fun setupBanner()
    {
        val sharedPrefs = MMKV.defaultMMKV()
        val showBanner = sharedPrefs.decodeString("show_banner", "0")
        if (showBanner == "show")
        {
            if (binding.lytTime.visibility == View.GONE )
            {
                val bannerTxt = sharedPrefs.decodeString("banner_txt", "0")
                val bannerBtn = sharedPrefs.decodeString("banner_btn", "0")
                val bannerUrl = sharedPrefs.decodeString("banner_url", "0")
                sharedPrefs.decodeString("banner_img", "0")

                binding.banner.visibility=View.VISIBLE
                binding.bannerTxt.text=bannerTxt
                binding.bannerBtn.text=bannerBtn

                // The button opens the stored URL with ACTION_VIEW, so whichever app handles that
                // URL receives it.
                binding.bannerBtn.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(bannerUrl)
                    startActivity(intent)
                }
            }

        }
    }

    /**
     * Refreshes remote settings at most once per "server_info_time" minutes, checked 2 s after the
     * call. Example: "15" gives 15 × 60 × 1000 = 900000 ms; with no stored "last_server_info" the
     * last check reads as 0, so the first check is always due. A non-numeric stored value throws
     * inside the posted callback.
     */
    fun scheduleServerInfoCheck() {
        Handler().postDelayed({
            val sharedPrefs = MMKV.defaultMMKV()
            val lastCheck = sharedPrefs.decodeLong("last_server_info")
            val currentTime = System.currentTimeMillis()
            val interval = sharedPrefs.decodeString("server_info_time", "15")!!.toInt() * 60 * 1000

            if (currentTime - lastCheck >= interval) {
                if (applicationContext != null) {
                    // Consent is re-read here so that ad checks after the refresh see the current
                    // state.
                    consentInfo = UserMessagingPlatform.getConsentInformation(applicationContext)
                }
                // Fetches only while no connection runs or after a stop, because a successful
                // fetch ends in imported(), which replaces all servers. isRunning holding null
                // also blocks the fetch unless stopRequested is set.
                if (viewModel.isRunning.value == false || stopRequested) {
                    fetchServerInfo()
                }
            }
        }, 2000)
    }

    /**
     * Sends a GET to the stored "host" unless "host_checker" is "off". The response and any
     * failure are ignored, and any exception while building the request, such as the default "0"
     * not being a valid URL, is swallowed by the outer catch.
     */
    fun checkHost() {
        try {
            val unit = TimeUnit.SECONDS
            val client = OkHttpClient.Builder().connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).build()

            val sharedPrefs = MMKV.defaultMMKV()
            val host = sharedPrefs.decodeString("host", "0")
            val hostChecker = sharedPrefs.decodeString("host_checker", "0")
            if (hostChecker == "off") return
            val request = Request.Builder().url(host!!).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                }
            })

        } catch (exception: Exception) {
        }
    }

    /**
     * Fetches the settings document from the stored "domain" URL. The body is decrypted with the
     * key stored under "stringFromJNI1", parsed as JSON, and each field is written to MMKV. A
     * network failure or a non-2xx code falls back to fetchServerInfoFromGithub. The callbacks run
     * on an OkHttp worker thread, not the main thread.
     */
    fun fetchServerInfo() {
        val unit = TimeUnit.SECONDS
        val client = OkHttpClient.Builder().connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).build()
        val sharedPrefs = MMKV.defaultMMKV()
        val domain = sharedPrefs.decodeString("domain", "0")
        // The default "0" is not a valid URL, so OkHttp throws here and the fallback is not
        // reached; the method relies on a "domain" having been stored before.
        val request = Request.Builder().url(domain!!).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("onFailure server", "Request failed: ${e.message}")
                fetchServerInfoFromGithub()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        val responseData = response.body?.string()
                        val stringFromJNI = sharedPrefs.decodeString("stringFromJNI1")
                        val decryptedResponse = responseData?.let {
                            EncryptionUtil.decrypt(
                                it,
                                stringFromJNI!!
                            )
                        }

                        // Parse the JSON response
                        val jsonResponse = Gson().fromJson(decryptedResponse, JsonObject::class.java)
                        // A missing key makes get() return null and the following asInt or
                        // asString throw. The catch below then stops the writes at that key:
                        // values encoded before it are kept, later ones and "last_server_info" are
                        // not, so the next scheduled check tries again.
                        val updateVersion = jsonResponse.get("update_version").asInt
                        val updateLink = jsonResponse.get("update_link").asString
                        val github = jsonResponse.get("github").asString
                        val addConfig = jsonResponse.get("add_config").asString
                        val admob1 = jsonResponse.get("admob_1").asString
                        val admob2 = jsonResponse.get("admob_2").asString
                        val admob3 = jsonResponse.get("admob_3").asString
                        val showReward = jsonResponse.get("show_reward").asString
                        // Stored right after it is read, so it survives an exception thrown by a
                        // later missing key.
                        sharedPrefs.encode("show_reward", showReward)
                        val showBanner = jsonResponse.get("show_banner").asString
                        val bannerTxt = jsonResponse.get("banner_txt").asString
                        val bannerBtn = jsonResponse.get("banner_btn").asString
                        val bannerUrl = jsonResponse.get("banner_url").asString
                        val bannerImg = jsonResponse.get("banner_img").asString
                        sharedPrefs.encode("show_banner", showBanner)
                        sharedPrefs.encode("banner_txt", bannerTxt)
                        sharedPrefs.encode("banner_btn", bannerBtn)
                        sharedPrefs.encode("banner_url", bannerUrl)
                        sharedPrefs.encode("banner_img", bannerImg)
                        sharedPrefs.encode("admob_1", admob1)
                        sharedPrefs.encode("admob_2", admob2)
                        sharedPrefs.encode("admob_3", admob3)
                        sharedPrefs.encode("github", github)
                        sharedPrefs.encode("update_link", updateLink)
                        sharedPrefs.encode("update_version", updateVersion)
                        // Remove spaces before storing the add_config string
                        sharedPrefs.encode("add_config", addConfig.replace(" ", ""))
                        sharedPrefs.encode("dns_server", jsonResponse.get("dns_server").asString)
                        sharedPrefs.encode("server_info_time", jsonResponse.get("server_info_time").asString)
                        sharedPrefs.encode("countdown_normal", jsonResponse.get("countdown_normal").asString)
                        sharedPrefs.encode("countdown_reward", jsonResponse.get("countdown_reward").asString)
                        sharedPrefs.encode("countdown_full", jsonResponse.get("countdown_full").asString)
                        sharedPrefs.encode("show_ads", jsonResponse.get("show_ads").asString)
                        sharedPrefs.encode("resolver_timer", jsonResponse.get("resolver_timer").asString)
                        sharedPrefs.encode("rule_set", jsonResponse.get("rule_set").asString)
                        sharedPrefs.encode("host_checker", jsonResponse.get("host_checker").asString)
                        sharedPrefs.encode("host", jsonResponse.get("host").asString)
                        // Written last, so the refresh interval restarts only after every field
                        // was parsed and stored.
                        sharedPrefs.encode("last_server_info", System.currentTimeMillis())
                    } catch (exception: Exception) {
                        Log.e("Exception", exception.message.toString())
                    }
                    // Runs after both a full parse and a parse failure; after a failure, it
                    // imports whatever "add_config" was stored before.
                    imported()
                } else {
                    fetchServerInfoFromGithub()
                    Log.e("onFailure server", "Request failed with code: ${response.code}")
                }
            }

        })
    }

    /**
     * Same parsing and storing as fetchServerInfo, but from the stored "github" URL. It writes
     * "domain" where the other writes "github", so the next fetchServerInfo uses the domain it
     * returns. Every outcome ends in imported(), and there is no further fallback.
     */
    fun fetchServerInfoFromGithub() {
        val unit = TimeUnit.SECONDS
        val client = OkHttpClient.Builder().connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).build()
        val sharedPrefs = MMKV.defaultMMKV()
        val github = sharedPrefs.decodeString("github", "0")
        val request = Request.Builder().url(github!!).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("onFailure github", "Request failed: ${e.message}")
                imported()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        val responseData = response.body?.string()
                        val stringFromJNI = sharedPrefs.decodeString("stringFromJNI1")
                        val decryptedResponse = responseData?.let {
                            EncryptionUtil.decrypt(
                                it,
                                stringFromJNI!!
                            )
                        }

                        // Parse the JSON response
                        val jsonResponse = Gson().fromJson(decryptedResponse, JsonObject::class.java)
                        val updateVersion = jsonResponse.get("update_version").asInt
                        val updateLink = jsonResponse.get("update_link").asString
                        val domain = jsonResponse.get("domain").asString
                        val addConfig = jsonResponse.get("add_config").asString
                        val admob1 = jsonResponse.get("admob_1").asString
                        val admob2 = jsonResponse.get("admob_2").asString
                        val admob3 = jsonResponse.get("admob_3").asString
                        val showBanner = jsonResponse.get("show_banner").asString
                        val bannerTxt = jsonResponse.get("banner_txt").asString
                        val bannerBtn = jsonResponse.get("banner_btn").asString
                        val bannerUrl = jsonResponse.get("banner_url").asString
                        val bannerImg = jsonResponse.get("banner_img").asString
                        val showReward = jsonResponse.get("show_reward").asString
                        sharedPrefs.encode("show_reward", showReward)
                        sharedPrefs.encode("show_banner", showBanner)
                        sharedPrefs.encode("banner_txt", bannerTxt)
                        sharedPrefs.encode("banner_btn", bannerBtn)
                        sharedPrefs.encode("banner_url", bannerUrl)
                        sharedPrefs.encode("banner_img", bannerImg)
                        sharedPrefs.encode("admob_1", admob1)
                        sharedPrefs.encode("admob_2", admob2)
                        sharedPrefs.encode("admob_3", admob3)
                        // Replaces the primary URL used by fetchServerInfo.
                        sharedPrefs.encode("domain", domain)
                        sharedPrefs.encode("update_link", updateLink)
                        sharedPrefs.encode("update_version", updateVersion)
                        // Remove spaces before storing the add_config string
                        sharedPrefs.encode("add_config", addConfig.replace(" ", ""))
                        sharedPrefs.encode("dns_server", jsonResponse.get("dns_server").asString)
                        sharedPrefs.encode("server_info_time", jsonResponse.get("server_info_time").asString)
                        sharedPrefs.encode("countdown_normal", jsonResponse.get("countdown_normal").asString)
                        sharedPrefs.encode("countdown_reward", jsonResponse.get("countdown_reward").asString)
                        sharedPrefs.encode("countdown_full", jsonResponse.get("countdown_full").asString)
                        sharedPrefs.encode("show_ads", jsonResponse.get("show_ads").asString)
                        sharedPrefs.encode("resolver_timer", jsonResponse.get("resolver_timer").asString)
                        sharedPrefs.encode("rule_set", jsonResponse.get("rule_set").asString)
                        sharedPrefs.encode("host_checker", jsonResponse.get("host_checker").asString)
                        sharedPrefs.encode("host", jsonResponse.get("host").asString)
                        sharedPrefs.encode("last_server_info", System.currentTimeMillis())
                    } catch (exception: Exception) {
                        Log.e("Exception", exception.message.toString())
                    }
                    imported()
                } else {
                    imported()
                    Log.e("onFailure github ", "Request failed with code: ${response.code}")
                }
            }

        })
    }

    /**
     * Replaces the whole server list with the stored "add_config" text, but only when no
     * connection runs or after a stop, so the active server is not removed under a live
     * connection. The import itself runs later on an IO coroutine.
     */
    fun imported() {
        if (viewModel.isRunning.value == false || stopRequested) {
            val sharedPrefs = MMKV.defaultMMKV()
            val addConfig = sharedPrefs.decodeString("add_config", "0")
            if (addConfig != null) {
                // Existing servers are removed before the import, so the result holds only lines
                // from the new config.
                viewModel.removeAllServer()
                importServer(addConfig)
            }
        }
    }

    /**
     * Opens the server list as a full-screen dialog that uses the shared serverAdapter, with swipe
     * and drag through ServerTouchCallback. The selection is recorded before the list is shown, so
     * the start button can tell whether the user picked a different server.
     */
    private fun showServerList() {
        val dialog = Dialog(this@MainActivity, R.style.CustomBottomSheet)
        val binding = ServerListBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

        binding.serverList.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        binding.serverList.layoutManager = layoutManager

        binding.serverList.adapter = serverAdapter
        // Used in the start handler: if it equals the selection then, a running connection is left
        // alone.
        val beforeList = MmkvManager.getSelectServer()

        binding.closeBtn.setOnClickListener {
            dialog.dismiss()
        }

        binding.startBtn.setOnClickListener {
            dialog.dismiss()
            this.binding.contact.visibility = View.VISIBLE
            this.binding.iplay.visibility = View.GONE
            showServerInfo()
            // A changed selection on a running connection is reconnected. With ads allowed, the
            // service is stopped and the full ad-and-ping connect flow runs; without ads, the
            // service restarts directly. When nothing runs, only the displayed server info
            // changes.
            if (viewModel.isRunning.value == true && beforeList != MmkvManager.getSelectServer()) {
                if (adsEnabled && consentInfo?.canRequestAds() == true) {
                    stopVpnService()
                    adsPending = true
                    pingPending = true
                    showAdsOrConnect()
                    return@setOnClickListener
                }
                this.binding.con.text = getString(R.string.connecting_msg)
                this.binding.load.visibility = View.VISIBLE
                restartService()
            }
        }

        val callback = ServerTouchCallback(serverAdapter)
        // A new helper is attached each time the dialog opens; the field keeps only the latest
        // one.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(binding.serverList)

        dialog.show()
    }

    /**
     * Matches the selected server's remarks, ignoring case, against string resources in a fixed
     * order; the first match sets the region label and background. No selection gives null
     * remarks, which become the text "null" and are matched like any other text. With no match,
     * the flag view is hidden, the iplay view is shown and the label reads "smart".
     */
    fun showServerInfo()
    {
        val selectServer = MmkvManager.getSelectServer()
        val config = selectServer?.let { MmkvManager.decodeServerConfig(it) }
        val remarks = config?.remarks
        val remarksString = remarks.toString()
        binding.contact.visibility = View.VISIBLE
        binding.iplay.visibility = View.GONE
        when {
            remarksString.contains(getString(R.string.de), true) -> {
                binding.serverReg.text = getString(R.string.de)
                binding.contact.setBackgroundResource(R.drawable.de)
            }
            // Matched with one resource but labelled with another (uk1, us1), unlike the other
            // branches.
            remarksString.contains(getString(R.string.uk), true) -> {
                binding.serverReg.text = getString(R.string.uk1)
                binding.contact.setBackgroundResource(R.drawable.uk)
            }
            remarksString.contains(getString(R.string.us), true) -> {
                binding.serverReg.text = getString(R.string.us1)
                binding.contact.setBackgroundResource(R.drawable.us)
            }
            remarksString.contains(getString(R.string.fi), true) -> {
                binding.serverReg.text = getString(R.string.fi)
                binding.contact.setBackgroundResource(R.drawable.fi)
            }
            remarksString.contains(getString(R.string.tr), true) -> {
                binding.serverReg.text = getString(R.string.tr)
                binding.contact.setBackgroundResource(R.drawable.tr)
            }
            remarksString.contains(getString(R.string.ca), true) -> {
                binding.serverReg.text = getString(R.string.ca)
                binding.contact.setBackgroundResource(R.drawable.ca)
            }
            remarksString.contains(getString(R.string.fr), true) -> {
                binding.serverReg.text = getString(R.string.fr)
                binding.contact.setBackgroundResource(R.drawable.fr)
            }
            remarksString.contains(getString(R.string.sw), true) -> {
                binding.serverReg.text = getString(R.string.sw)
                binding.contact.setBackgroundResource(R.drawable.sw)
            }
            remarksString.contains(getString(R.string.ne), true) -> {
                binding.serverReg.text = getString(R.string.ne)
                binding.contact.setBackgroundResource(R.drawable.ne)
            }
            else -> {
                binding.contact.visibility = View.GONE
                binding.iplay.visibility = View.VISIBLE
                binding.serverReg.text = getString(R.string.smart)
                binding.contact.setBackgroundResource(R.drawable.location)
            }
        }
    }

    /**
     * Registers the three ViewModel observers and then starts the broadcast listener and routing
     * and asset setup. It must run once, in onCreate after binding is set, because every observer
     * writes to the views.
     */
    private fun observeViewModel() {
        // A non-negative index refreshes one row; a negative one refreshes the whole list.
        viewModel.updateListAction.observe(this) { index ->
            if (index >= 0) {
                serverAdapter.notifyItemChanged(index)
            } else {
                serverAdapter.notifyDataSetChanged()
            }
        }
        viewModel.updateTestResultAction.observe(this) { result -> onLogUpdate(result)

            // Success is recognised by the result text containing the "success" string resource.
            // It is acted on only while running or while the connecting spinner shows, so a ping
            // result from a manual test while idle changes nothing.
            if (result.contains(getString(R.string.success))) {
                    if (viewModel.isRunning.value == true || binding.load.visibility == View.VISIBLE)
                    {
                        Log.e("Success ping",result)

                        if (adsEnabled && consentInfo?.canRequestAds() == true) {
                            // pingPending limits this to one ad per connect. onResume clears it,
                            // so once the user returns to this screen, for example after a
                            // full-screen ad, later successful pings connect without another ad.
                            if (pingPending) {
                                showAdByType()
                            } else {
                                finishAdAndStartCountdown()
                            }
                        } else {
                            finishAdAndStartCountdown()
                        }
                    }

            }
            else
            {
                // Failed ping. With auto-server on, each failure increments failCount. Failures
                // one to five switch to a random server and return before the reset below; the
                // sixth gives up. Example: with five servers, up to five switches happen before
                // the sixth failure stops the service. With exactly one server there is nothing to
                // switch to, so the first failure gives up.
                val sharedPrefs = MMKV.defaultMMKV()
                val enabled = sharedPrefs.decodeBool("autoserver", true)
                val serverCount = MmkvManager.decodeServerList().size
                if (enabled)
                {
                    Log.e("fail ping",result)
                    failCount++
                    if (failCount > 5)
                    {
                        failCount = 0
                        binding.con.text = getString(R.string.not_connected_msg)
                        stopVpnService()
                    }
                    else if (serverCount != 1)
                    {
                        pickRandomServer()
                        // Skips the disconnect UI below, because pickRandomServer reconnects after
                        // its own 500 ms delay.
                        return@observe
                    }
                    else
                    {
                        failCount = 0
                        binding.con.text = getString(R.string.not_connected_msg)
                        stopVpnService()
                    }
                    binding.load.visibility = View.INVISIBLE
                    // Set after stopVpnService, which clears it, so the stop holds and
                    // pickRandomServer stays inert.
                    stopRequested = true
                    showSplashDialog()
                }
                else
                {
                    // With auto-server off, any failure stops at once and offers a dialog whose
                    // button retries on a random server.
                    failCount = 0
                    stopVpnService()
                    binding.con.text = getString(R.string.not_connected_msg)
                    binding.load.visibility = View.INVISIBLE
                    stopRequested = true
                    showConnectFailedDialog()
                }
            }
        }
        // When the service reports running during an ad-gated connect, the ping is posted 500 ms
        // later, and only if the screen is in front. The return skips the connected UI, which
        // finishAdAndStartCountdown draws after the ping and any ad. Without adsPending the
        // connected state and countdown appear at once. When not running, only the icons change;
        // status text and spinner are set by the stop paths.
        viewModel.isRunning.observe(this) { isRunning ->
            serverAdapter.setRunning(isRunning)

            if (isRunning == true) {
                if (adsPending) {
                    if (resumed) {
                        Handler().postDelayed({
                            onLogUpdate(getString(R.string.connection_test_testing))
                            viewModel.testCurrentServerRealPing()
                        }, 500)
                        Log.e("ping on","ping on")
                    }
                    return@observe
                }
                binding.playIcon.visibility=View.INVISIBLE
                binding.stop.visibility=View.VISIBLE
                binding.idleIcon.visibility=View.GONE
                binding.rec.visibility=View.VISIBLE
                binding.load.visibility=View.INVISIBLE
                binding.con.text = getString(R.string.connection_msg)
                showServerInfo()
                showCountdown()

            }
            else
            {
                binding.playIcon.visibility=View.VISIBLE
                binding.stop.visibility=View.INVISIBLE
                binding.idleIcon.visibility=View.VISIBLE
                binding.rec.visibility=View.GONE
            }
        }
        // Called only after the observers are registered.
        viewModel.startListenBroadcast()
        viewModel.initRoutingRulesets(this)
        viewModel.initAssets(assets)

    }

    /**
     * Starts a connect after deciding the ad type. With ads allowed and "show_reward" equal to
     * "true", a dialog offers a rewarded ad with a longer countdown; both buttons connect and
     * differ only in adType. With ads allowed otherwise, adType becomes "noreward"; with ads off
     * it keeps its last value, "normal" at first. The ad itself is shown later, after a successful
     * ping, through showAdByType.
     */
    private fun showAdsOrConnect() {
        if (adsEnabled && consentInfo?.canRequestAds() == true) {
            val showOption = MMKV.defaultMMKV().decodeString("show_reward")
            if (showOption == "true") {
                val dialogView = layoutInflater.inflate(R.layout.dialog_ads, null)
                val dialog = AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create()

                val sharedPrefs = MMKV.defaultMMKV()
                // These stored values are only inserted into the dialog text, which presents them
                // as minutes; the defaults apply when nothing was fetched.
                val timeAds = sharedPrefs.decodeString("countdown_full","40")
                val timeReward = sharedPrefs.decodeString("countdown_reward","120")
                // The Persian text is chosen when the default locale's language is "fa"; it
                // inserts the same two values as the English text.
                if (Locale.getDefault().language == "fa") {
                    dialogView.findViewById<TextView>(R.id.ads_text).text=
                        "\u062a\u0645\u0627\u0634\u0627\u06cc \u06cc\u06a9 \u062a\u0628\u0644\u06cc\u063a \u062c\u0627\u06cc\u0632\u0647 \u0627\u06cc \u0628\u0627\u0639\u062b \u0645\u06cc \u0634\u0648\u062f \u0632\u0645\u0627\u0646 \u0627\u062a\u0635\u0627\u0644 \u0634\u0645\u0627 \u0631\u0627 \u0628\u0647 ${timeReward} \u062f\u0642\u06cc\u0642\u0647 \u0627\u0641\u0632\u0627\u06cc\u0634 \u062f\u0647\u062f\u060c \u0627\u06af\u0631 \u062a\u0635\u0645\u06cc\u0645 \u0628\u06af\u06cc\u0631\u06cc\u062f \u06a9\u0647 \u062a\u0628\u0644\u06cc\u063a \u0631\u0627 \u062a\u0645\u0627\u0634\u0627 \u0646\u06a9\u0646\u06cc\u062f\u060c \u0647\u0645\u0686\u0646\u0627\u0646 \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0631\u0627\u06cc ${timeAds} \u062f\u0642\u06cc\u0642\u0647 \u0627\u0632 \u0627\u062a\u0635\u0627\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc\u062f.\n \u0622\u06cc\u0627 \u0645\u0627\u06cc\u0644\u06cc\u062f \u0628\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u062a\u0628\u0644\u06cc\u063a \u062c\u0627\u06cc\u0632\u0647 \u0627\u06cc \u0627\u062f\u0627\u0645\u0647 \u062f\u0647\u06cc\u062f \u061f"
                } else {
                    dialogView.findViewById<TextView>(R.id.ads_text).text=
                        "Watch one reward ad to extend your connection time to "+timeReward+" minutes. if you choose not to watch, you can still use the connection for "+timeAds+" minutes. \nWould you like to proceed with reward ad ?\n"
                }

                // adType is set after startConnecting, but this handler finishes on the main
                // thread before any callback from the connect can run there, so the ping handler
                // reads the new value.
                dialogView.findViewById<LinearLayout>(R.id.norate).setOnClickListener {
                    dialog.dismiss()
                    startConnecting()
                    adType = "normal"
                }

                dialogView.findViewById<LinearLayout>(R.id.ratebtn).setOnClickListener {
                    dialog.dismiss()
                    startConnecting()
                    adType = "reward"
                }

                // A transparent window lets the layout's own background show around the dialog.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.show()
                // Returns so that the startConnecting call at the end of the method does not run a
                // second time.
                return
            }
            adType = "noreward"
        }
        startConnecting()
    }

    // Shows the loading state and starts connecting to the selected server
    private fun startConnecting() {
        binding.load.visibility = View.VISIBLE
        binding.con.text = getString(R.string.connecting_msg)
        // Cleared so that failure retries and pickRandomServer's delayed reconnect are allowed for
        // this attempt.
        stopRequested = false
        connectToServer()
    }

    /**
     * Builds a new non-cancelable progress dialog on each call and keeps it in progressDialog; it
     * stays up until hideProgressThenConnect, onPause's delayed check or onDestroy dismisses it.
     */
    private fun showProgressDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_progress, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        progressDialog = builder.create()
        progressDialog?.setCancelable(false)
        progressDialog?.setCanceledOnTouchOutside(false)
        progressDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog?.show()
    }

    /**
     * Ends an ad wait: dismisses the progress dialog, then 500 ms later shows the connected state
     * and starts the countdown. Ad dismissal and the load timeouts both end here.
     */
    private fun hideProgressThenConnect() {
        progressDialog?.dismiss()
        Handler().postDelayed({
            finishAdAndStartCountdown()
        }, 500)
    }

    /**
     * Shows the progress dialog, then after 1 s loads a rewarded ad using the ad unit id stored
     * under "admob_3". A loaded ad is shown only while the screen is in front; closing it leads to
     * hideProgressThenConnect. If nothing has loaded after 60 s and the dialog is still up, the
     * connect goes on with the reward countdown anyway.
     */
    fun loadRewardedAd() {
        showProgressDialog()
        Handler().postDelayed({
            val admobApp3 = MMKV.defaultMMKV().decodeString("admob_3").toString()
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(this, admobApp3, adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e("onAdFailedToLoad", adError.toString())
                        rewardedAd = null
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        Log.e("onAdLoaded", "Ad was loaded.")
                        rewardedAd = ad
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.e("onRewardedAdDismissed", "Ad dismissed fullscreen content.")
                                hideProgressThenConnect()
                            }
                        }
                        if (resumed) {
                            // The activity is passed as the reward listener; its
                            // onUserEarnedReward is empty, so the flow continues through the
                            // dismissal callback.
                            ad.show(this@MainActivity, this@MainActivity)
                        }
                    }
                })
        }, 1000)
        Handler().postDelayed({
            // A failed load leaves rewardedAd null, so failures wait for this check too. A loaded
            // ad that was not shown keeps it non-null; then only onPause's delayed check ends the
            // wait.
            if (rewardedAd == null) {
                if (progressDialog?.isShowing == true) {
                    adType = "reward"
                    hideProgressThenConnect()
                }
            }
        }, 60000)
    }

    /**
     * Handles a tap on the main button while connected or connecting. If ads are allowed, no
     * connect is in progress and at least one minute has passed since "last_ads_show", an
     * interstitial is shown before the disconnect; otherwise it disconnects at once. Example:
     * connected at 10:00:00 (when finishAdAndStartCountdown stamps the time), a tap at 10:00:30
     * gives 30000 ms < 60000 and disconnects directly; a tap at 10:01:30 shows the ad.
     */
    fun connectWithAdCheck() {
        if (adsEnabled && consentInfo?.canRequestAds() == true) {
            if (binding.load.visibility != View.VISIBLE) {
                val lastAdsShow = MMKV.defaultMMKV().decodeLong("last_ads_show")
                val currentTime = System.currentTimeMillis()
                val interval = 1 * 60 * 1000 // 1 minute

                if ( currentTime - lastAdsShow >= interval) {
                    showDisconnectAd()
                    return
                }
            }
        }
        resetToDisconnected()
    }

    /**
     * Maps adType to its ad: "reward" loads a rewarded ad, while "normal" and "noreward" both show
     * an interstitial and carry the type through. Any other value does nothing and leaves the
     * connect waiting.
     */
    fun showAdByType() {
        if (adType == "normal") {
            showAdDialogs("normal")
        } else if (adType == "reward") {
            loadRewardedAd()
        } else if (adType == "noreward") {
            showAdDialogs("noreward")
        }
    }

    /**
     * Completes a connect: stamps "last_ads_show" for connectWithAdCheck, resets failCount, shows
     * the connected state and countdown, then broadcasts the countdown length with
     * "resolver_timer" and starts the countdown service that matches adType. Each broadcast is
     * sent before its service is started.
     */
    private fun finishAdAndStartCountdown() {
        val sharedPrefs = MMKV.defaultMMKV()
        sharedPrefs.encode("last_ads_show", System.currentTimeMillis())

        failCount = 0
        binding.playIcon.visibility=View.INVISIBLE
        binding.stop.visibility=View.VISIBLE
        binding.idleIcon.visibility=View.GONE
        binding.rec.visibility=View.VISIBLE
        binding.con.text = getString(R.string.connection_msg)
        binding.load.visibility=View.INVISIBLE
        showServerInfo()
        showCountdown()
        val resolverTimer = sharedPrefs.decodeString("resolver_timer","10")
        // "normal" reads "countdown_full" (default "40"), "reward" reads "countdown_reward"
        // (default "120"), and "noreward" reads "countdown_normal" (default "60"), so the key
        // names do not match the type names.
        if (adType=="normal") {
            sendTimerBroadcast(
                sharedPrefs.decodeString("countdown_full", "40").toString(),
                resolverTimer.toString()
            )
            Utils.startCountdownServiceNormal(this)
        }
        else if (adType=="reward") {
            sendTimerBroadcast(
                sharedPrefs.decodeString("countdown_reward", "120").toString(),
                resolverTimer.toString()
            )
            Utils.startCountdownServiceReward(this)

        }
        else if (adType=="noreward") {
            sendTimerBroadcast(
                sharedPrefs.decodeString("countdown_normal", "60").toString(),
                resolverTimer.toString()
            )
            Utils.startCountdownServiceNoReward(this)
        }
    }

    /**
     * Shows the close dialog, then after 1 s loads an interstitial using the ad unit id stored
     * under "admob_2" into interstitialAdBackup. Closing the ad dismisses the dialog and
     * disconnects. If nothing has loaded after 20 s and the dialog is still up, it disconnects 500
     * ms after dismissing the dialog. A load failure waits for that check.
     */
    fun showDisconnectAd()
    {
        showCloseDialog()
        Handler().postDelayed({
            val admobApp2 = MMKV.defaultMMKV().decodeString("admob_2").toString()
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, admobApp2, adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e("onAdFailedToLoad ", adError.toString())
                        interstitialAdBackup = null
                    }

                    override fun onAdLoaded(ads: InterstitialAd) {
                        interstitialAdBackup = ads
                        Log.e("onAdLoaded", "Ad was loaded.")
                        ads.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.e("onAdDismissedFullScreenContent", "The ad was dismissed.")
                                closeDialog?.dismiss()
                                resetToDisconnected()
                            }
                        }
                        // An ad loaded while the screen is not in front is not shown; onPause's
                        // delayed check then dismisses the dialog and disconnects.
                        if (resumed) {
                            ads.show(this@MainActivity)
                        }
                    }
                })
        }, 1000)
        Handler().postDelayed({
            if (interstitialAdBackup == null) {
                if ( closeDialog?.isShowing == true) {
                    closeDialog?.dismiss()
                    Handler().postDelayed({ resetToDisconnected() }, 500)
                }
            }
        }, 20000)
    }

    /**
     * Same pattern as showProgressDialog, but for the disconnect wait, kept in closeDialog.
     */
    private fun showCloseDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_close, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        closeDialog = builder.create()
        closeDialog?.setCancelable(false)
        closeDialog?.setCanceledOnTouchOutside(false)
        closeDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        closeDialog?.show()
    }

    /**
     * Full user-facing disconnect. stopVpnService clears stopRequested, so it is set again
     * afterwards to block retries. The settings refresh is then scheduled, and it may fetch
     * because stopRequested is true.
     */
    fun resetToDisconnected() {
        stopVpnService()
        binding.con.text = getString(R.string.not_connected_msg)
        binding.load.visibility=View.INVISIBLE
        stopRequested = true
        scheduleServerInfoCheck()
    }

    /**
     * Switches to a random server after a failed ping and reconnects 500 ms later unless a stop
     * was requested meanwhile. The index is drawn from the stored list size but read from
     * viewModel.serversCache, so both must line up; any exception is logged and no reconnect
     * happens. While running, the service is stopped with stopRequested left false so the delayed
     * reconnect still fires.
     */
    private fun pickRandomServer() {
        try {
            if (stopRequested) return
            val list = MmkvManager.decodeServerList()
            if (list.isNotEmpty()) {
                val randomNumber = (0..MmkvManager.decodeServerList().size - 1).random()
                val guid = viewModel.serversCache[randomNumber].guid
                val selectedGuid = MmkvManager.getSelectServer()
                binding.con.text = getString(R.string.new_server)

                // The draw repeats until it differs from the current selection, unless there is no
                // other server to draw.
                if (guid == selectedGuid && list.size > 1) {
                    pickRandomServer()
                    return
                }
                MmkvManager.setSelectServer(guid)
                if (viewModel.isRunning.value == true)
                {
                    stopRequested = false
                    stopVpnService()
                }

                // The 500 ms delay gives the stop time to take effect before the reconnect; the
                // result is delivered on the main thread because it updates views.
                Observable.timer(
                    500,
                    TimeUnit.MILLISECONDS
                )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (!stopRequested) {
                            showServerInfo()
                            binding.con.text = getString(R.string.connecting_msg)
                            connectToServer()
                        }
                    }
            }
        } catch (e: Exception)
        {
            Log.e("Exception","Exception")
        }

    }

    /**
     * Picks a uniformly random server on start-up, replacing any earlier selection. An empty list
     * or any exception shows the dialog that returns to SplashActivity.
     */
    private fun selectRandomServer() {
        try {
            val size = MmkvManager.decodeServerList().size
            if (size > 0) {
                val index = java.util.Random().nextInt(size)
                MmkvManager.setSelectServer(viewModel.serversCache[index].guid)
            } else {
                showSplashDialog()
            }
        } catch (e: Exception) {
            showSplashDialog()
        }
    }

    /**
     * The import runs on an IO coroutine tied to the activity lifecycle, so it is cancelled if the
     * activity is destroyed.
     */
    private fun importServer(config: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            importBatchConfig(config, guid = null)
        }
    }

    private suspend fun importBatchConfig(server: String?, guid: String? = null) {
        // Each line that is a share link is stored, under guid when given, else under a new
        // guid. Other lines are skipped.
        var count = 0
        // Example: three lines where two parse as share links store two servers, and the toast
        // reports 2. Null input becomes empty text and gives the failure toast.
        server.orEmpty().lines().forEach { line ->
            V2rayConfigUtil.parseShareLink(line.trim())?.let {
                MmkvManager.encodeServerConfig(guid.orEmpty(), it)
                count++
            }
        }
        // The list reload and toast touch the UI, so they switch back to the main thread.
        withContext(Dispatchers.Main) {
            viewModel.reloadServerList()
            if (count > 0) {
                toast(getString(R.string.title_import_config_count, count))
            } else {
                toast(R.string.toast_failure)
            }
        }
    }

    /**
     * Stops a running service and reconnects to the current selection 500 ms later; when nothing
     * runs, it simply connects after the same delay.
     */
    fun restartService() {
        if (viewModel.isRunning.value == true) {
            stopVpnService()
        }
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { connectToServer()}
    }

    /**
     * With no selected server it only shows a toast; otherwise it starts the V2Ray service for the
     * current selection.
     */
    fun connectToServer() {
        val guid = MmkvManager.getSelectServer()
        if (guid.isNullOrEmpty()) {
            toast(R.string.title_file_chooser)
        } else {
            binding.con.text = getString(R.string.connecting_msg)
            V2RayServiceManager.startV2Ray(this)
        }
    }

    /**
     * Stops the service only if it runs, but always slides the countdown out and resets the status
     * text. It also clears stopRequested, so a caller that means a lasting stop must set it to
     * true afterwards.
     */
    fun stopVpnService() {
        if (viewModel.isRunning.value == true) {
            Utils.stopVService(this)
        }
        binding.lytTime.slideOutView(500)
        stopRequested = false
        binding.con.text = getString(R.string.not_connected_msg)
    }

    /**
     * Opens the store listing in the store app; if that start throws, for example when no store
     * app is installed, it opens the web listing instead. checkUpdate also passes a stored update
     * link here as the package name.
     */
    fun openStore(packageName: String) {
        try {
            val webpage: Uri = Uri.parse("market://details?id=$packageName")
            val intentToStore = Intent(Intent.ACTION_VIEW, webpage)
            intentToStore.setPackage("com.android.vending") // Open the specific store
            startActivity(intentToStore)
        } catch (e: Exception) {
            // Fall back to the store page in the browser
            val webpage: Uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            val intentToStore = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intentToStore)
        }
    }

    /**
     * Registered as a property initializer, because activity result launchers must be registered
     * before the activity starts. Only an approved VPN consent continues: 500 ms later both flags
     * are set and the normal ad-or-connect flow starts. A denial does nothing.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            Handler().postDelayed({
                adsPending = true
                pingPending = true
                showAdsOrConnect()
            }, 500)
            Log.e("requestVpnPermission 1", "requestVpnPermission 1")
        }
    }

    /**
     * Returns true once the import has been launched; the number of imported servers is reported
     * later by a toast.
     */
    fun importClipboardServer(): Boolean {
        try {
            importServer(Utils.getClipboard(this))
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Treats the clipboard text as a URL to download a custom config from. Empty text gives a
     * toast and false.
     */
    fun importUrlFromClipboard(): Boolean {
        try {
            val url = Utils.getClipboard(this)
            if (TextUtils.isEmpty(url)) {
                toast(R.string.toast_none_data_clipboard)
                return false
            }
            return importFromUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Returns true once the download has been launched. Any download error turns into null, which
     * importCustomizeConfig reports with the "no data" toast.
     */
    fun importFromUrl(url: String?): Boolean {
        try {
            if (!Utils.isValidUrl(url)) {
                toast(R.string.toast_invalid_url)
                return false
            }
            lifecycleScope.launch(Dispatchers.IO) {
                val configText = try {
                    URL(url).readText()
                } catch (e: Exception) {
                    null
                }
                withContext(Dispatchers.Main) {
                    importCustomizeConfig(configText)
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Imports the clipboard text as a custom config; empty text gives a toast and false.
     */
    fun importConfigCustomClipboard()
        : Boolean {
        try {
            val configText = Utils.getClipboard(this)
            if (TextUtils.isEmpty(configText)) {
                toast(R.string.toast_none_data_clipboard)
                return false
            }

            importCustomizeConfig(configText)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Adds the text as a custom-config server and reloads the list. Null or empty input only
     * toasts; an exception is shown with its cause's message.
     */
    fun importCustomizeConfig(server: String?) {
        try {
            if (server == null || TextUtils.isEmpty(server)) {
                toast(R.string.toast_none_data)
                return
            }
            viewModel.appendCustomConfigServer(server)
            viewModel.reloadServerList()
        } catch (e: Exception) {
            ToastCompat.makeText(this, getString(R.string.toast_malformed_josn) + " " + e.cause?.message, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Shown when a ping fails with auto-server off. The button clears stopRequested first, since
     * pickRandomServer returns early while it is set, then shows the spinner and switches server.
     */
    fun showConnectFailedDialog()
    {
        val dialog = BottomSheetDialog(this)
        val binding = RateUsBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.rateus.setOnClickListener {
            dialog.dismiss()
            stopRequested = false
            this.binding.load.visibility = View.VISIBLE
            pickRandomServer()
        }
        dialog.show()
    }

    /**
     * Runs a counter stored in MMKV: each call adds one, and once "counter" reaches "show"
     * (default 3) with no rating recorded, the dialog appears, "show" returns to 3 and the counter
     * to 0. Example: the third qualifying call shows it. Tapping contact sets "show" to 12, so the
     * next automatic prompt comes at the twelfth call. ignoreDialogClick forces the dialog from
     * the drawer, and the counter still advances.
     */
    fun showRateDialog(ignoreDialogClick: Boolean) {
        val sharedPrefs = MMKV.defaultMMKV()
        val dialog = BottomSheetDialog(this)
        val binding = RateDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)

       // "Maybe later" does not close the dialog; it swaps the text and buttons to the rate
       // prompt.
       binding.maybeLater.setOnClickListener {
            binding.text14.text = getString(R.string.rate_us)
            binding.maybeLater.visibility = View.GONE
            binding.rateus.visibility = View.VISIBLE
        }
        binding.rateus.setOnClickListener {
            dialog.dismiss()
            openStore(packageName)
            sharedPrefs.encode("rate", true)
        }

        binding.contact.setOnClickListener {
            sharedPrefs.encode("show", 12)
            dialog.dismiss()
        }
        val rated = sharedPrefs.decodeBool("rate", false)

        val counter = sharedPrefs.decodeInt("counter", 0)

        val showDialogInterval = sharedPrefs.decodeInt("show", 3)
        val updatedCounter = counter + 1
        sharedPrefs.encode("counter", updatedCounter)


        if (!rated && updatedCounter >= showDialogInterval) {
            sharedPrefs.encode("show", 3)
            sharedPrefs.encode("counter", 0)

            if (!isFinishing && !isDestroyed) {
                dialog.show()
            }
        }
        if (ignoreDialogClick  && !isFinishing && !isDestroyed) {
            dialog.show()
        }
    }

    /**
     * Offers a way back: the button starts SplashActivity and finishes this activity. It is used
     * when there are no servers or when retries give up.
     */
    fun showSplashDialog()
    {
        val dialog = BottomSheetDialog(this)
        val binding = CloseDialogBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.goback.setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }

        dialog.show()
    }

    fun checkUpdate() {
        try {
            val sharedPrefs = MMKV.defaultMMKV()
            val updateVersion: Int = sharedPrefs.decodeInt("update_version", 0)
            val updateLink: String? = sharedPrefs.decodeString("update_link", "0")
            val dialog = BottomSheetDialog(this)
            val binding = UpdateDialogBinding.inflate(layoutInflater)
            dialog.setContentView(binding.root)

            binding.update.setOnClickListener {
                dialog.dismiss()
                if (updateLink.toString().contains("https://"))
                {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(updateLink.toString())
                    startActivity(intent)
                }
                else
                {
                openStore(updateLink.toString())

                }
            }

            binding.maybeLater.setOnClickListener {
                dialog.dismiss()
            }
            // 21 is the version code of this build
            if (21 < updateVersion) {
                Handler().postDelayed({
                    if (!isFinishing && !isDestroyed && !dialog.isShowing) {
                        dialog.show()
                    }
                }, 1000)
            }

        } catch (exception: Exception) {
            Log.e("Exception",exception.message.toString())
        }
    }

    /**
     * The banner is hidden whenever the countdown shows, matching setupBanner, which shows it only
     * when the countdown layout is GONE.
     */
    fun showCountdown() {
        binding.banner.visibility = View.GONE
        binding.lytTime.slideInIfLaidOut(500)
    }

    /**
     * Places the view one width to the left of its position and animates translationX back to 0
     * with deceleration. It needs a measured width; with width 0 the view would appear without
     * sliding.
     */
    private fun View.slideInView(duration: Long) {
        visibility = View.VISIBLE
        translationX = -width.toFloat()
        val animation = ObjectAnimator.ofFloat(this, "translationX", 0f)
        animation.setDuration(duration)
        animation.interpolator = DecelerateInterpolator()
        animation.start()
    }

    // Waits for the first layout pass when the view has no width yet
    fun View.slideInIfLaidOut(duration: Long) {
        if (width == 0) {
            // INVISIBLE keeps the view in layout so it gets measured, which GONE would not.
            visibility = View.INVISIBLE
            viewTreeObserver.addOnPreDrawListener(
                object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The observer is fetched again and checked with isAlive before removal,
                        // because the one captured when the listener was added may no longer be
                        // valid. Removal makes the slide start only once.
                        val current = this@slideInIfLaidOut.viewTreeObserver
                        if (current.isAlive) {
                            current.removeOnPreDrawListener(this)
                        }
                        this@slideInIfLaidOut.slideInView(duration)
                        // Returning false cancels this frame's draw, so the view is not drawn once
                        // at its final place before the offset is applied.
                        return false
                    }
                }
            )
        } else {
            slideInView(duration)
        }
    }

    /**
     * Slides the view right by its own width and sets it GONE when the animation ends; setupBanner
     * relies on that GONE state. It also resets the status text, whichever view it is called on.
     */
    fun View.slideOutView(duration: Long) {
        binding.con.text =  getString(R.string.not_connected_msg)
        val view = this
        val animation = ObjectAnimator.ofFloat(view, "translationX", view.width.toFloat())
        animation.setDuration(duration)
        animation.interpolator = DecelerateInterpolator()
        animation.start()
        animation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.GONE
            }
        })
    }

    /**
     * Posts a high-priority notification that opens this activity when tapped. On Android 8 and
     * later the channel must exist first; creating an existing channel again changes nothing. The
     * fixed id 1 makes repeated calls replace the earlier notification. onPause calls it when a
     * connect is dropped because the user left.
     */
    fun showCloseNotification() {

    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
            "close_notification_channel",
            "Your Channel Name",
            NotificationManager.IMPORTANCE_HIGH
        )
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    val intent = Intent(this, MainActivity::class.java)
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_IMMUTABLE)

    val builder = NotificationCompat.Builder(applicationContext, "close_notification_channel")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.dontclose))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)

    val compat: NotificationManagerCompat = NotificationManagerCompat.from(applicationContext)
    compat.notify(1, builder.build())
}

    /**
     * Created on first use and shared by the server list dialog and the ViewModel observers, so
     * both act on the same rows.
     */
    private val serverAdapter: ServerAdapter by lazy {
        ServerAdapter(this)
    }

    /**
     * Receives "com.example.UPDATE_TIMER" updates carrying "timeLeft" and shows the text as is.
     * "timer finish" hides the countdown, marks the connection as stopped and schedules a settings
     * refresh; "stop" only hides the countdown.
     */
    private val timerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val timeLeft = intent?.getStringExtra("timeLeft")
            binding.timeText.text = timeLeft
            if (timeLeft == "timer finish") {
                binding.lytTime.slideOutView(500)
                binding.con.text = getString(R.string.not_connected_msg)
                binding.load.visibility = View.INVISIBLE
                stopRequested = true
                scheduleServerInfoCheck()
            } else if (timeLeft == "stop") {
                binding.lytTime.slideOutView(500)
            }
        }
    }

    /**
     * Sends the countdown length and resolver timer as strings under the custom action;
     * finishAdAndStartCountdown calls it before starting the countdown service.
     */
    private fun sendTimerBroadcast(time: String, timer: String?) {
            val intent = Intent("com.example.MY_CUSTOM_ACTION")
            intent.putExtra("MY_TIME_KEY", time)
            intent.putExtra("MY_RESOLVER_KEY", timer)
            sendBroadcast(intent)
    }

    /**
     * The order matters: binding is set before anything touches views, the timer receiver is
     * registered here and unregistered in onDestroy, and observeViewModel runs after the click
     * handlers exist. A random server is picked 500 ms later on every creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

            if (applicationContext != null) {
                consentInfo = UserMessagingPlatform.getConsentInformation(applicationContext)
            }

        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(
            this,
            timerReceiver,
            IntentFilter("com.example.UPDATE_TIMER"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        rxBytesAtStart = TrafficStats.getTotalRxBytes()
        txBytesAtStart = TrafficStats.getTotalTxBytes()

        val sharedPrefs =MMKV.defaultMMKV()

        val autoServerEnabled = sharedPrefs.decodeBool("autoserver", true)
        binding.autoServer.isChecked = autoServerEnabled

        binding.autoServer.setOnCheckedChangeListener { _, isChecked ->
            sharedPrefs.encode("autoserver", isChecked)
            Toast.makeText(this, if (isChecked) getString(R.string.auto_server_on) else getString(R.string.auto_server_off), Toast.LENGTH_SHORT).show()
        }

        // Main button. With no servers it offers the way back to splash. A tap during an automatic
        // server switch only shows a toast. While connecting or connected it disconnects, possibly
        // behind an ad. Otherwise it connects; in VPN mode the system consent is requested first
        // if needed, and the permission launcher continues the flow.
        binding.fab.setOnClickListener {
            val count = MmkvManager.decodeServerList().size
            if (count > 0) {
                pingPending = true
                if (binding.con.text == getString(R.string.new_server))
                {
                    toast(getString(R.string.tryagain))
                }
                else if (binding.load.visibility == View.VISIBLE || viewModel.isRunning.value == true)
                {
                    connectWithAdCheck()
                }
                else
                {
                    // Modes other than "VPN" skip VpnService.prepare, since they do not need VPN
                    // consent.
                    val mode = MmkvManager.decodeSettingsString("pref_mode") ?: "VPN"
                    if (mode == "VPN")
                    {
                        val vpnIntent = VpnService.prepare(this)
                        if (vpnIntent != null) {
                            vpnPermissionLauncher.launch(vpnIntent)
                            return@setOnClickListener
                        }
                    }
                    adsPending=true
                    showAdsOrConnect()
                }
            }
            else
            {
                showSplashDialog()
            }
        }

        // Server list button. A connect in progress is cancelled first, with stopRequested set
        // after stopVpnService so retries stay off, and the list opens 50 ms later.
        binding.fab1.setOnClickListener {
            if (binding.load.visibility == View.VISIBLE) {
                binding.load.visibility = View.INVISIBLE
                binding.con.text = getString(R.string.not_connected_msg)
                stopVpnService()
                stopRequested = true
                Handler().postDelayed({ showServerList() }, 50)
            }
            else {
                showServerList()
            }
        }

        binding.navView.setNavigationItemSelectedListener(this)
        observeViewModel()
        binding.imageg.setOnClickListener {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }
        Handler().postDelayed({
                selectRandomServer()
        }, 500)

        // Android 13 and later need the runtime notification permission before
        // showCloseNotification can post; the launcher's result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        setupBanner()
        Log.e("checkVersionX",Libv2ray.checkVersionX())
    }

    fun onLogUpdate(content: String?) {
    }

    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
    }

    /**
     * Shows the progress dialog, then after 1 s loads an interstitial using the ad unit id stored
     * under "admob_2". type is written to adType only when the ad is closed or the 40 s fallback
     * fires, just before hideProgressThenConnect reads it. A load failure leaves interstitialAd
     * null and waits for that fallback.
     */
    fun showAdDialogs(type: String) {
        showProgressDialog()
        Handler().postDelayed({
            val admobApp2 = MMKV.defaultMMKV().decodeString("admob_2").toString()
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, admobApp2, adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.e("onAdFailedToLoad ", adError.toString())
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ads: InterstitialAd) {
                        interstitialAd = ads
                        Log.e("onAdLoaded", "Ad was loaded.")
                        ads.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Log.e("onAdDismissedFullScreenContent", "The ad was dismissed.")
                                adType = type
                                hideProgressThenConnect()
                            }
                        }
                        // As with the rewarded ad, an ad loaded while the screen is not in front
                        // is not shown; onPause's delayed check ends that connect.
                        if (resumed) {
                            ads.show(this@MainActivity)
                        }
                    }
                })
        }, 1000)
        Handler().postDelayed({
            if (interstitialAd == null) {
                if ( progressDialog?.isShowing == true) {
                    adType = type
                    hideProgressThenConnect()
                }
            }
        }, 40000)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Each import action returns true whether or not the import succeeds; results appear as
     * toasts.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.import_clipboard -> {
                importClipboardServer()
                true
            }
            R.id.import_config_custom_clipboard -> {
                importConfigCustomClipboard()
                true
            }
            R.id.import_config_custom_url -> {
                importUrlFromClipboard()
                true
            }

            R.id.ping_all -> {
                viewModel.testAllTcping()
                true
            }

            R.id.real_ping_all -> {
                viewModel.testAllRealPing()
                true
            }


            R.id.service_restart -> {
                restartService()
                true
            }

            // Both delete actions ask first; deleting all removes the stored servers and then
            // reloads the ViewModel's list.
            R.id.del_all_config -> {
                AlertDialog.Builder(this).setMessage(R.string.del_config_comfirm)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        MmkvManager.removeAllServer()
                        viewModel.reloadServerList()
                    }
                    .setNegativeButton(android.R.string.no) { _, _ ->
                    }
                    .show()
                true
            }

            R.id.del_duplicate_config -> {
                AlertDialog.Builder(this).setMessage(R.string.del_config_comfirm)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        viewModel.removeDuplicateServer()
                    }
                    .setNegativeButton(android.R.string.no) { _, _ ->
                    }
                    .show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    /**
     * Back closes the open drawer first; otherwise it runs the default back handling and then
     * finishAffinity, which finishes every activity in this task.
     */
    override fun onBackPressed() = if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) binding.drawerLayout.closeDrawer(GravityCompat.START)
    else{ super.onBackPressed()
        finishAffinity() }

    /**
     * Gives the user 1.5 s to come back. If the screen is still not in front and a connect is
     * waiting on an ad or ping but is not yet connected, the ads are dropped, the connection is
     * reset and a notification is posted. If the disconnect ad is pending while connected, the
     * disconnect is completed without it. Returning within 1.5 s sets resumed and cancels both.
     */
    override fun onPause() {
        super.onPause()
        resumed=false
        Handler().postDelayed({
            if (!resumed) {
                // Connecting while the app went to the background: drop the attempt
                if ((progressDialog?.isShowing == true || binding.load.visibility == View.VISIBLE)
                    && binding.stop.visibility != View.VISIBLE
                ) {
                    progressDialog?.dismiss()
                    interstitialAd = null
                    interstitialAdBackup = null
                    rewardedAd = null
                    resetToDisconnected()
                    showCloseNotification()
                    return@postDelayed
                }
                if (closeDialog?.isShowing == true && binding.stop.visibility == View.VISIBLE) {
                    closeDialog?.dismiss()
                    interstitialAd = null
                    interstitialAdBackup = null
                    rewardedAd = null
                    resetToDisconnected()
                }
            }
        }, 1500)
    }

    /**
     * Unregisters the receiver registered in onCreate and dismisses any open dialog, since dialogs
     * still showing when their activity is destroyed leak their windows.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(timerReceiver)
        resumed = false
        if (progressDialog?.isShowing==true)
        {
            progressDialog?.dismiss()
        }
        if (closeDialog?.isShowing==true)
        {
            closeDialog?.dismiss()
        }
    }

    /**
     * Clears pingPending so later successful pings connect without another ad, and marks the
     * screen as in front. The list is reloaded, and the update check and settings refresh are
     * scheduled. The rate counter runs only when VPN consent is already granted. The host check
     * runs 2 s later, only while no connection is up.
     */
    override fun onResume() {
        super.onResume()
        try {
            Handler().postDelayed({
                if (viewModel.isRunning.value != true) {
                    checkHost()
                }
            }, 2000)
        } catch (e: Exception) {
        }
        pingPending = false
        resumed=true
        viewModel.reloadServerList()
        checkUpdate()
        val showRate = VpnService.prepare(this)
        if (showRate == null)
        { showRateDialog(false) }
        scheduleServerInfoCheck()
        // Example: "25" enables ads and "10" disables them; a missing value keeps the last
        // setting. A non-numeric value throws NumberFormatException here.
        val showAds = MMKV.defaultMMKV().decodeString("show_ads")?.toInt()
        if (showAds != null) {
            adsEnabled = 21 <= showAds
        }
    }

    /**
     * Empty: the longer countdown comes from adType "reward", applied when the rewarded ad is
     * closed or times out.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
    }

    /**
     * Handles the drawer: the privacy dialog, a forced rate dialog, or a share chooser with the
     * store link. Every choice closes the drawer and is reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.privacy_draw ->
            {
                PrivacyDialog().show(supportFragmentManager, "PrivacyDialogFragment")
            }
            R.id.rate_draw ->
            {
                showRateDialog(true)
            }
            R.id.share_draw ->
            {
                val shareText = "https://play.google.com/store/apps/details?id=$packageName"

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out this awesome app:\n$shareText")

                val shareIntent = Intent.createChooser(sendIntent, "Share via")
                startActivity(shareIntent)
            }
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }
}
