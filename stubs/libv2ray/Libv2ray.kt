/*
 * Stand-in for the core engine library libv2ray (native, not served by any registry here). It
 * proxies no traffic: running a config only checks that it is JSON with an outbound, and a delay is
 * the time of a real HTTP GET of the URL given, failing when that fails.
 */
package libv2ray

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

object Libv2ray {
    private const val TIMEOUT_MS = 5000

    /**
     * A fixed string, unlike the library, which reports its core version.
     */
    fun checkVersionX() = "Libv2ray stand-in 1.0"

    fun newCoreController() = CoreController()

    /** Checks that the config's first server accepts a TCP connection, then times a GET of url. */
    fun measureOutboundDelay(config: String, url: String): Long {
        // Only vnext-style settings are probed, so other outbounds skip the TCP check. The GET
        // then goes direct, not through the server.
        val server = firstOutbound(config).getAsJsonObject("settings")?.getAsJsonArray("vnext")?.get(0)?.asJsonObject
        if (server != null) {
            Socket().use {
                it.connect(InetSocketAddress(server.get("address").asString, server.get("port").asInt), TIMEOUT_MS)
            }
        }
        return measureGet(url)
    }

    internal fun firstOutbound(config: String): JsonObject =
        JsonParser.parseString(config).asJsonObject.getAsJsonArray("outbounds").get(0).asJsonObject

    internal fun measureGet(url: String): Long {
        val start = System.currentTimeMillis()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
        return System.currentTimeMillis() - start
    }
}

class CoreController internal constructor() {
    var isRunning = false
        private set
    var configureFileContent = ""
        private set

    /** Throws when the config is not JSON with an outbound. */
    fun startLoop(config: String) {
        Libv2ray.firstOutbound(config)
        configureFileContent = config
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }

    fun measureDelay(url: String) = Libv2ray.measureGet(url)
}
