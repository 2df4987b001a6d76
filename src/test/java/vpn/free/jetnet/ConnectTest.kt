/*
 * Robolectric tests of connecting and disconnecting through the main screen's button. Each test
 * stores vmess servers through MmkvManager, points the delay-test URL at a local server, grants
 * VPN consent ahead, opens the app, then taps the button. It then waits for the countdown text and
 * checks the status text and the core controller. The settings for ads and countdown length are
 * written before start(), and a failing ping is set up after it by pointing the delay URL at a
 * port that is closed.
 */
package vpn.free.jetnet

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import vpn.free.jetnet.handler.MmkvManager
import vpn.free.jetnet.service.V2RayServiceManager
import vpn.free.jetnet.util.V2rayConfigUtil
import java.net.ServerSocket

class ConnectTest : AppTest() {
    /**
     * The libv2ray CoreController, whose startLoop records the config and sets isRunning. The
     * tests read both to see whether the service ran, and what it ran.
     */
    private val core = V2RayServiceManager.coreController
    /**
     * A getter, so each read in waitUntil sees the current countdown text, e.g. "40:00" right
     * after a normal connect.
     */
    private val timeLeft get() = activity.findViewById<TextView>(R.id.time_text).text.toString()
    /**
     * Visibility of the time strip, which the disconnect tests expect to become View.GONE.
     */
    private val timeStrip get() = activity.findViewById<View>(R.id.lyt_time).visibility
    /**
     * Binds an ephemeral port and closes it at once, so connecting to this number is expected to
     * be refused. This makes both the delay GET and the TCP probe of a server on it fail.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    /** Stores servers (remarks to port), consents to the VPN, and opens the app. */
    private fun start(vararg servers: Pair<String, Int> = arrayOf("Germany 1" to 1001, "Finland 2" to 1002)) {
        // The share link must parse, or !! fails the test. The default pair gives Germany 1 on
        // port 1001 and Finland 2 on port 1002.
        servers.forEach { (name, port) -> MmkvManager.encodeServerConfig("", V2rayConfigUtil.parseShareLink(vmess(name, port))!!) }
        // The delay URL answers with an empty body, so pings succeed until a test points them
        // elsewhere.
        pingAt(serve { "" })
        // A null prepare result means VpnService.prepare reports consent as already given, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null)
        startApp()
        idle(600)
    }

    /**
     * The delay-test URL is what both ping paths GET, so pointing it at closedPort makes every
     * ping fail.
     */
    private fun pingAt(url: String) = MMKV.mmkvWithID("SETTING").encode("pref_delay_test_url", url)

    private fun tap() = activity.findViewById<View>(R.id.fab).performClick()

    /**
     * The countdown is a parameter because countdown_full changes the starting time. For example,
     * "1" gives "01:00".
     */
    private fun connect(countdown: String = "40:00") {
        tap()
        waitUntil { timeLeft == countdown }
    }

    @Test
    fun connectsAndCountsDown() {
        start()
        tap()
        // Read right after the tap, before the countdown appears, while the status still shows the
        // connecting message.
        assertEquals(app.getString(R.string.connecting_msg), status)
        waitUntil { timeLeft == "40:00" }
        assertEquals(app.getString(R.string.connection_msg), status)
        // The selected server's port must appear in the JSON handed to the core. For example,
        // "port":1001 if Germany 1 is selected, which shows the selection is what was run.
        val port = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.port
        assertTrue(core.isRunning && core.configureFileContent.contains("\"port\":$port"))
        idle(1000)
        // One second of idling takes 40:00 to 39:59.
        assertEquals("39:59", timeLeft)
    }

    /**
     * show_reward picks the ad kind. choice is the sheet button to click, or null when no sheet is
     * expected. The expected times below are 120:00 for a taken reward, 40:00 for a declined one,
     * and 60:00 after an interstitial.
     */
    private fun connectWithAd(showReward: String, choice: Int?, countdown: String) {
        settings.encode("show_ads", "21")
        settings.encode("admob_2", "interstitial-unit")
        settings.encode("admob_3", "rewarded-unit")
        settings.encode("show_reward", showReward)
        start()
        tap()
        // When a choice is given, a sheet holding that button must be showing, or !! fails.
        choice?.let { sheetWith(it)!!.performClick() }
        waitUntil { timeLeft == countdown }
    }

    @Test
    fun rewardedAdGivesTheRewardTime() = connectWithAd("true", R.id.ratebtn, "120:00")

    @Test
    fun declinedRewardGivesTheFullTime() = connectWithAd("true", R.id.norate, "40:00")

    @Test
    fun interstitialGivesTheNormalTime() = connectWithAd("false", null, "60:00")

    @Test
    fun disconnectsAfterTheCloseAd() {
        connectWithAd("false", null, "60:00")
        // last_ads_show is set 60 000 ms back before the disconnecting tap, after which a dialog
        // is expected.
        settings.encode("last_ads_show", System.currentTimeMillis() - 60_000)
        tap()
        val closeAd = ShadowDialog.getLatestDialog()
        assertTrue(closeAd.isShowing)
        // All three conditions are awaited together, because the core stops and the dialog closes
        // on their own schedule.
        waitUntil { !core.isRunning && timeStrip == View.GONE && !closeAd.isShowing }
        assertEquals(app.getString(R.string.not_connected_msg), status)
    }

    @Test
    fun countdownEndStopsTheVpn() {
        settings.encode("countdown_full", "1")
        start()
        connect("01:00")
        // One minute and one second, just past the "01:00" start, so the countdown must have
        // reached its end.
        idle(61_000)
        waitUntil { !core.isRunning && timeStrip == View.GONE }
        assertEquals(app.getString(R.string.not_connected_msg), status)
    }

    @Test
    fun failedPingsSwitchServersThenStop() {
        start()
        // Set after start(), so startup used a working URL and only the connect-time ping fails.
        pingAt("http://127.0.0.1:$closedPort")
        val first = MmkvManager.getSelectServer()
        tap()
        // With auto-server on, a failed ping changes the selection before the go-back sheet
        // appears and the core stays stopped.
        waitUntil { MmkvManager.getSelectServer() != first }
        waitUntil { sheetWith(R.id.goback) != null }
        assertTrue(!core.isRunning)
        assertEquals(app.getString(R.string.not_connected_msg), status)
    }

    /** With auto-server off, a failed ping stops, and the sheet's button connects again; gives the first selection. */
    private fun failThenTryAgain(vararg servers: Pair<String, Int>): String? {
        start(*servers)
        activity.findViewById<SwitchCompat>(R.id.auto_server).isChecked = false
        // The working URL that start() stored, kept so the retry can succeed once it is restored.
        val ping = MMKV.mmkvWithID("SETTING").decodeString("pref_delay_test_url")!!
        pingAt("http://127.0.0.1:$closedPort")
        val first = MmkvManager.getSelectServer()
        tap()
        // The sheet and the stopped core are awaited together, so the retry does not start while
        // the first attempt is still ending.
        waitUntil { sheetWith(R.id.rateus) != null && !core.isRunning }
        // Restored before the sheet's button is clicked, or the retry would fail too.
        pingAt(ping)
        sheetWith(R.id.rateus)!!.performClick()
        waitUntil { timeLeft == "40:00" }
        return first
    }

    @Test
    fun failedPingWithoutAutoServerStopsAndOffersAnotherServer() =
        assertNotEquals(failThenTryAgain("Germany 1" to 1001, "Finland 2" to 1002), MmkvManager.getSelectServer())

    @Test
    fun failedPingWithOneServerTriesItAgain() = assertEquals(failThenTryAgain("Germany 1" to 1001), MmkvManager.getSelectServer())

    private fun pingAll(menuId: Int) {
        // The open socket listens without accepting, which is enough for a TCP connect to succeed.
        // Germany 1 should therefore get a time and Finland 2, on closedPort, a failure. The
        // socket closes once every result is stored.
        ServerSocket(0).use { open ->
            start("Germany 1" to open.localPort, "Finland 2" to closedPort)
            menu(menuId)
            waitUntil { MmkvManager.decodeServerList().all { MmkvManager.decodeServerTestResult(it) != null } }
        }
        val rows = serverList()
        // Assumes row 0 is Germany 1 and row 1 is Finland 2, in stored order, and that both rows
        // are laid out, or !! fails.
        val results = (0..1).map { rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_test_result).text }
        assertTrue(results[0].endsWith("ms"))
        assertEquals(app.getString(R.string.connection_test_fail), results[1])
    }

    @Test
    fun tcpPingAllShowsEachServersResult() = pingAll(R.id.ping_all)

    @Test
    fun realPingAllShowsEachServersResult() = pingAll(R.id.real_ping_all)

    @Test
    fun restartStopsAndConnectsAgain() {
        start()
        connect()
        val states = mutableListOf<Boolean>()
        // LiveData hands a new observer its current value, true after connect, so a restart shows
        // up as the last two values being false then true.
        activity.viewModel.isRunning.observeForever { states.add(it) }
        menu(R.id.service_restart)
        waitUntil { states.takeLast(2) == listOf(false, true) }
        assertTrue(core.isRunning)
    }

    @Test
    fun restartAfterTheConnectAdConnectsAgain() {
        connectWithAd("false", null, "60:00")
        controller.pause().resume()
        menu(R.id.service_restart)
        // During the restart the time text reads "stop" before returning to 60:00.
        waitUntil { timeLeft == "stop" }
        waitUntil { timeLeft == "60:00" && status == app.getString(R.string.connection_msg) }
    }

    @Test
    fun closingTheScreenReleasesTheTimerReceiver() {
        start()
        controller.pause().stop().destroy()
        // After destroy, no receiver may still be registered for the timer-update action.
        assertTrue(shadowOf(app).getReceiversForIntent(Intent("com.example.UPDATE_TIMER")).isEmpty())
    }

    @Test
    fun leavingWhileConnectingDropsTheAttempt() {
        start()
        tap()
        // Pausing right after the tap leaves the screen while the connection is still being made.
        controller.pause()
        idle(1600)
        waitUntil { !core.isRunning }
        assertEquals(app.getString(R.string.not_connected_msg), status)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification is posted, and that notification must
        // carry ic_notification as its small icon.
        assertEquals(R.drawable.ic_notification, shadowOf(manager).allNotifications.single().smallIcon.resId)
    }
}
