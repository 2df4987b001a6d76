/*
 * Shared VPN control: broadcast actions that stop the service and report its state, a single core
 * controller, and the call that starts the service.
 */
package vpn.free.jetnet.service

import android.content.Context
import android.content.Intent
import libv2ray.Libv2ray

object V2RayServiceManager {
    /** Sent by Utils.stopVService: the VPN service stops, and so does a running countdown. */
    const val ACTION_STOP = "vpn.free.jetnet.action.STOP_V2RAY"

    /** Sent by the VPN service with EXTRA_RUNNING when the core has started, failed or stopped. */
    const val ACTION_STATE = "vpn.free.jetnet.action.V2RAY_STATE"
    const val EXTRA_RUNNING = "running"

    /**
     * One per process, shared by the VPN service, which runs the core loop on it, and by
     * MainViewModel, which measures delay through it.
     */
    val coreController = Libv2ray.newCoreController()

    /** Starts the VPN service, which runs the selected server. */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
