/*
 * Converts between share links, ServerConfig and the core's JSON. parseShareLink maps a vmess
 * link's JSON fields onto a ServerConfig. getV2rayConfig writes a ServerConfig back out as a full
 * core config that includes the stored DNS server and routing rules.
 */
package vpn.free.jetnet.util

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import vpn.free.jetnet.dto.EConfigType
import vpn.free.jetnet.dto.ServerConfig

object V2rayConfigUtil {
    private const val VMESS = "vmess://"

    /** The server of a vmess:// share link (Base64 of its JSON), or null for any other line. */
    fun parseShareLink(link: String): ServerConfig? {
        if (!link.startsWith(VMESS)) return null
        return try {
            // Any failure is caught below and returns null: bad Base64, text that is not a JSON
            // object, or a field that is not a primitive.
            val json = JsonParser.parseString(String(Base64.decode(link.removePrefix(VMESS), Base64.DEFAULT))).asJsonObject
            // A missing field reads as an empty string.
            fun field(name: String) = json.get(name)?.asString.orEmpty()
            // port must parse, so an empty or non-numeric port makes the link invalid. aid falls
            // back to 0, scy to auto and net to tcp.
            ServerConfig(
                EConfigType.VMESS,
                remarks = field("ps"),
                address = field("add"),
                port = field("port").toInt(),
                id = field("id"),
                alterId = field("aid").toIntOrNull() ?: 0,
                security = field("scy").ifEmpty { "auto" },
                network = field("net").ifEmpty { "tcp" },
                host = field("host"),
                path = field("path"),
                tls = field("tls")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The core config that runs the server: a socks inbound, the server's outbound, dns_server as
     * DNS and rule_set as routing rules. A custom server runs its own config as stored.
     */
    fun getV2rayConfig(config: ServerConfig): String {
        // A custom server without fullConfig yields an empty string.
        if (config.configType == EConfigType.CUSTOM) return config.fullConfig.orEmpty()
        val settings = MMKV.defaultMMKV()
        val user = mapOf("id" to config.id, "alterId" to config.alterId, "security" to config.security)
        val proxy = mapOf(
            "tag" to "proxy",
            "protocol" to "vmess",
            "settings" to mapOf("vnext" to listOf(mapOf("address" to config.address, "port" to config.port, "users" to listOf(user)))),
            "streamSettings" to mapOf(
                "network" to config.network,
                "security" to config.tls,
                "wsSettings" to mapOf("path" to config.path, "headers" to mapOf("Host" to config.host))
            )
        )
        // v2ray uses the first outbound when no rule matches, so proxy comes before direct.
        // Without dns_server the DNS list is empty. rule_set defaults to an empty array, and
        // stored text that is not JSON makes JsonParser throw. wsSettings is written whatever the
        // network is.
        return Gson().toJson(
            mapOf(
                "inbounds" to listOf(mapOf("tag" to "socks", "listen" to "127.0.0.1", "port" to 10808, "protocol" to "socks")),
                "outbounds" to listOf(proxy, mapOf("tag" to "direct", "protocol" to "freedom")),
                "dns" to mapOf("servers" to listOfNotNull(settings.decodeString("dns_server"))),
                "routing" to mapOf("rules" to JsonParser.parseString(settings.decodeString("rule_set", "[]")))
            )
        )
    }
}
