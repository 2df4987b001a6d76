/*
 * Tests of fetching server info from a local service. The encrypted info is served, and the app
 * stores its keys in settings and imports its add_config links into serversCache. They cover
 * falling back to a second URL when the first serves nothing, ignoring info sealed with another
 * key, and the host check that can be turned off.
 */
package vpn.free.jetnet

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger

class ServerInfoTest : AppTest() {
    @Test
    fun fetchesStoresAndImports() {
        val info = serverInfo(
            "add_config" to vmess("Germany 1") + "\n" + vmess("Finland 2"), "countdown_full" to "7",
            "show_ads" to "21", "update_version" to 22
        )
        deploy(serve { encrypt(info) })
        startApp()
        waitUntil { activity.viewModel.serversCache.size == 2 }
        assertEquals(listOf("Germany 1", "Finland 2"), activity.viewModel.serversCache.map { it.config.remarks })
        assertEquals("7", settings.decodeString("countdown_full"))
        assertEquals("21", settings.decodeString("show_ads"))
        assertEquals(22, settings.decodeInt("update_version"))
    }

    @Test
    fun fallsBackToGithub() {
        val mirror = serve { encrypt(serverInfo("domain" to "https://primary.example/info", "add_config" to vmess("US 1"))) }
        // The first URL serves nothing, so the servers and the domain setting must come from the
        // second.
        deploy(serve { null }, mirror)
        startApp()
        waitUntil { activity.viewModel.serversCache.size == 1 }
        assertEquals("https://primary.example/info", settings.decodeString("domain"))
    }

    @Test
    fun wrongKeyStoresNothing() {
        // Sealed with an explicit key instead of the default, so none of its keys should reach
        // settings.
        deploy(serve { encrypt(serverInfo("countdown_full" to "7", "add_config" to vmess("US 1")), "fedcba9876543210") })
        startApp()
        // Written after startup so the only server present comes from this setting, not the
        // rejected info.
        settings.encode("add_config", vmess("Germany 1"))
        waitUntil { activity.viewModel.serversCache.size == 1 }
        assertEquals(null, settings.decodeString("countdown_full"))
        assertEquals("Germany 1", activity.viewModel.serversCache.single().config.remarks)
    }

    @Test
    fun checksHostUnlessOff() {
        val requests = AtomicInteger()
        settings.encode("host", serve { requests.incrementAndGet(); "" })
        startApp()
        idle(2100)
        // One request is expected after 2100 ms of idling with host_checker unset.
        waitUntil { requests.get() == 1 }
        settings.encode("host_checker", "off")
        activity.checkHost()
        // Gives a request time to arrive; the count must stay 1 once host_checker is "off".
        Thread.sleep(500)
        assertEquals(1, requests.get())
    }
}
