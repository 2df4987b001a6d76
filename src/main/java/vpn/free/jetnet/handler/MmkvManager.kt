/*
 * Keeps servers in MMKV stores. Configs are stored as Gson JSON and test results as text, each
 * keyed by guid. The main store holds the ordered JSON array of guids and the selected guid. That
 * guid list defines the order of the rows, so every add, remove and swap must update it. Each
 * store is opened by ID on every access, so MMKV must already be initialized.
 */
package vpn.free.jetnet.handler

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import vpn.free.jetnet.dto.ServerConfig
import java.util.Collections
import java.util.UUID

/** The servers (ordered guid list, selection, configs, last test results) and the settings. */
object MmkvManager {
    private const val KEY_SERVER_LIST = "SERVER_LIST"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"

    private val mainStorage get() = MMKV.mmkvWithID("MAIN")
    private val serverStorage get() = MMKV.mmkvWithID("SERVER_CONFIG")
    private val testStorage get() = MMKV.mmkvWithID("SERVER_TEST")
    private val settingsStorage get() = MMKV.mmkvWithID("SETTING")

    /**
     * Gson returns null for a missing key, so an empty store yields an empty list.
     */
    fun decodeServerList(): MutableList<String> =
        Gson().fromJson(mainStorage.decodeString(KEY_SERVER_LIST), Array<String>::class.java)?.toMutableList()
            ?: mutableListOf()

    private fun encodeServerList(list: List<String>) = mainStorage.encode(KEY_SERVER_LIST, Gson().toJson(list))

    fun getSelectServer() = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) = mainStorage.encode(KEY_SELECTED_SERVER, guid)

    fun decodeServerConfig(guid: String): ServerConfig? =
        Gson().fromJson(serverStorage.decodeString(guid), ServerConfig::class.java)

    /** Stores config under guid, or under a new guid at the end of the list when guid is blank. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // A new key is a random UUID with its dashes removed, which leaves 32 hex characters.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        serverStorage.encode(key, Gson().toJson(config))
        val list = decodeServerList()
        // Storing an existing guid again keeps its place in the order; only a new key is appended.
        if (!list.contains(key)) {
            list.add(key)
            encodeServerList(list)
        }
        return key
    }

    /**
     * Positions index the stored list, which must be in the same order as the rows.
     */
    fun swapServer(fromPosition: Int, toPosition: Int) {
        val list = decodeServerList()
        Collections.swap(list, fromPosition, toPosition)
        encodeServerList(list)
    }

    fun removeServer(guid: String) {
        if (getSelectServer() == guid) {
            mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        }
        // Removes the first occurrence of guid from the order, then deletes the config and the
        // test result stored under it.
        encodeServerList(decodeServerList() - guid)
        serverStorage.removeValueForKey(guid)
        testStorage.removeValueForKey(guid)
    }

    fun removeAllServer() {
        // The main store also holds the selection, so the selection is cleared too; the SETTING
        // store is kept.
        mainStorage.clearAll()
        serverStorage.clearAll()
        testStorage.clearAll()
    }

    fun encodeServerTestResult(guid: String, result: String) = testStorage.encode(guid, result)

    fun decodeServerTestResult(guid: String) = testStorage.decodeString(guid)

    fun decodeSettingsString(key: String) = settingsStorage.decodeString(key)
}
