/*
 * EConfigType tells whether a ServerConfig holds vmess link fields or a whole custom core config.
 * ServersCache pairs a config with the guid it is stored under.
 */
package vpn.free.jetnet.dto

enum class EConfigType { VMESS, CUSTOM }

/** A stored server: a vmess share link's fields, or a whole custom core config (fullConfig). */
data class ServerConfig(
    val configType: EConfigType,
    val remarks: String = "",
    val address: String = "",
    val port: Int = 0,
    val id: String = "",
    val alterId: Int = 0,
    val security: String = "auto",
    val network: String = "tcp",
    val host: String = "",
    val path: String = "",
    val tls: String = "",
    val fullConfig: String? = null
)

data class ServersCache(val guid: String, val config: ServerConfig)
