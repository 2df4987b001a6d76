/*
 * Each start command rebuilds the VPN from the stored selection. It builds the core config, opens
 * the tun interface, starts the core loop, and then broadcasts that it is running. stopV2Ray is
 * the single teardown; a failed start and an ACTION_STOP broadcast both go through it. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package vpn.free.jetnet.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import vpn.free.jetnet.R
import vpn.free.jetnet.handler.MmkvManager
import vpn.free.jetnet.util.V2rayConfigUtil
import java.net.InetAddress

/** Runs the selected server's config in the core behind the VPN interface. */
class V2RayVpnService : VpnService() {
    private var tunInterface: ParcelFileDescriptor? = null

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = stopV2Ray()
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this, stopReceiver, IntentFilter(V2RayServiceManager.ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // With nothing selected, the lookup uses an empty guid, and a missing config ends at
            // the checkNotNull below.
            val server = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty())
            val config = V2rayConfigUtil.getV2rayConfig(checkNotNull(server) { "No server selected" })
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName(TUN_ADDRESS), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // The DNS server is added only when dns_server is stored in the default store.
            MMKV.defaultMMKV().decodeString("dns_server")?.let { builder.addDnsServer(InetAddress.getByName(it)) }
            // Closes the interface from an earlier start, so a repeated start keeps only one
            // interface open.
            tunInterface?.close()
            // establish returns null when the app has not been prepared through
            // VpnService.prepare.
            tunInterface = checkNotNull(builder.establish()) { "The VPN is not prepared" }
            V2RayServiceManager.coreController.startLoop(config)
            sendState(true)
        } catch (e: Exception) {
            Log.e("V2RayVpnService", "Failed to start the core", e)
            // On failure the service broadcasts running as false and stops, so listeners see the
            // failure as a stop.
            stopV2Ray()
        }
        return START_NOT_STICKY
    }

    private fun stopV2Ray() {
        V2RayServiceManager.coreController.stopLoop()
        tunInterface?.close()
        tunInterface = null
        sendState(false)
        stopSelf()
    }

    private fun sendState(running: Boolean) {
        sendBroadcast(
            Intent(V2RayServiceManager.ACTION_STATE).setPackage(packageName)
                .putExtra(V2RayServiceManager.EXTRA_RUNNING, running)
        )
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    companion object {
        private const val TUN_ADDRESS = "10.10.14.1"
    }
}
