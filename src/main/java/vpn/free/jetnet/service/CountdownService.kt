/*
 * Runs one countdown chain on the main looper. tick sends the time left, decrements secondsLeft
 * and reposts itself a second later until the value reaches zero. A countdown starts from
 * onStartCommand or from the receiver registered in onCreate. end checks secondsLeft first, so
 * each countdown produces one final broadcast and one stopSelf.
 */
package vpn.free.jetnet.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import vpn.free.jetnet.util.Utils
import java.util.Locale

/**
 * Counts down the minutes given as MY_TIME_KEY (at start, or by an ACTION_SET_TIME broadcast),
 * broadcasting the time left (mm:ss) each second. At zero it stops the VPN and sends "timer
 * finish"; when the VPN is stopped first, it sends "stop".
 */
class CountdownService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * -1 means no countdown is running, and end ignores calls while the value is negative.
     */
    private var secondsLeft = -1L

    private val tick = object : Runnable {
        override fun run() {
            if (secondsLeft == 0L) {
                // end runs before stopVService, so the ACTION_STOP that stopVService sends back
                // finds secondsLeft at -1 and is ignored.
                end("timer finish")
                Utils.stopVService(this@CountdownService)
            } else {
                // For example, 40 minutes gives 2400 seconds: 40:00 is sent first and 00:01 last,
                // and the following tick ends the countdown. 120 minutes shows as 120:00, because
                // %02d only pads and never truncates.
                sendTimeLeft(String.format(Locale.US, "%02d:%02d", secondsLeft / 60, secondsLeft % 60))
                secondsLeft--
                handler.postDelayed(this, 1000)
            }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other delivered action is ACTION_SET_TIME, which restarts the countdown with
            // that intent's minutes.
            if (intent.action == V2RayServiceManager.ACTION_STOP) end("stop") else start(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(ACTION_SET_TIME).apply { addAction(V2RayServiceManager.ACTION_STOP) }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no minutes and is ignored.
        intent?.let { start(it) }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // EXTRA_TIME must be a whole number of minutes given as text; a missing or non-numeric
        // value throws.
        secondsLeft = intent.getStringExtra(EXTRA_TIME)!!.toLong() * 60
        // Cancels the pending tick, so a restart never leaves two chains running.
        handler.removeCallbacks(tick)
        tick.run()
    }

    private fun end(timeLeft: String) {
        if (secondsLeft < 0) return
        secondsLeft = -1
        handler.removeCallbacks(tick)
        sendTimeLeft(timeLeft)
        stopSelf()
    }

    private fun sendTimeLeft(timeLeft: String) {
        sendBroadcast(Intent(ACTION_UPDATE_TIMER).setPackage(packageName).putExtra("timeLeft", timeLeft))
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?) = null

    companion object {
        const val ACTION_SET_TIME = "com.example.MY_CUSTOM_ACTION"
        const val ACTION_UPDATE_TIMER = "com.example.UPDATE_TIMER"
        const val EXTRA_TIME = "MY_TIME_KEY"
    }
}
