/*
 * Runs a first launch and a second one, printing the main screen's state at each. Between them it
 * reports whether the go-back sheet is up, waits for the fetched servers, and clicks that sheet's
 * button. The served URL is also used as the delay-test URL, so pings succeed.
 */
package vpn.free.jetnet

import android.widget.TextView
import com.tencent.mmkv.MMKV
import org.junit.Test
import vpn.free.jetnet.handler.MmkvManager

/**
 * The start example (see README.md), not one of the tests: opens the app from its launcher with a
 * local server-info service, the stand-in of the deployment's, and prints what the main screen shows.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        val url = serve { encrypt(serverInfo("add_config" to vmess("Germany 1") + "\n" + vmess("Finland 2"))) }
        deploy(url)
        MMKV.mmkvWithID("SETTING").encode("pref_delay_test_url", url)
        startApp()
        show("main screen")
        idle(600)
        // After 600 ms of idling, the sheet appears while no server is stored yet.
        println("\"go back\" sheet shown: ${sheetWith(R.id.goback) != null}")
        waitUntil { activity.viewModel.serversCache.isNotEmpty() }
        println("server info fetched; the sheet's button goes back to the splash")
        // The sheet must still be showing after the fetch, or !! fails.
        sheetWith(R.id.goback)!!.performClick()
        startApp()
        idle(600)
        show("main screen")
    }

    private fun show(title: String) {
        // Null when no server is selected, or when the selected one has no stored config.
        val selected = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it)?.remarks }
        println(
            "$title: status \"$status\", region \"${activity.findViewById<TextView>(R.id.server_reg).text}\", " +
                "${activity.viewModel.serversCache.size} servers, selected: $selected"
        )
    }
}
