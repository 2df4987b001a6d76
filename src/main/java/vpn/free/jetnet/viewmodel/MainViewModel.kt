/*
 * Holds the screen's server state. serversCache mirrors MmkvManager's order and is rebuilt by
 * reloadServerList, which signals through updateListAction. Tests run on the IO dispatcher and
 * report on the main thread, either per row or as text in updateTestResultAction. isRunning
 * follows the VPN service's state broadcasts once startListenBroadcast has registered the
 * receiver. removeAllServer and appendCustomConfigServer leave the reload to the caller.
 */
package vpn.free.jetnet.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray
import vpn.free.jetnet.R
import vpn.free.jetnet.dto.EConfigType
import vpn.free.jetnet.dto.ServerConfig
import vpn.free.jetnet.dto.ServersCache
import vpn.free.jetnet.handler.MmkvManager
import vpn.free.jetnet.service.V2RayServiceManager
import vpn.free.jetnet.util.Utils
import vpn.free.jetnet.util.V2rayConfigUtil
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /** The stored servers, in the stored order. */
    val serversCache = mutableListOf<ServersCache>()
    val isRunning = MutableLiveData(false)

    /** -1: the whole list changed; otherwise the index of the row that changed. */
    val updateListAction = MutableLiveData<Int>()
    val updateTestResultAction = MutableLiveData<String>()

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent sets null, not false.
            isRunning.value = intent?.getBooleanExtra(V2RayServiceManager.EXTRA_RUNNING, false)
        }
    }

    /**
     * Call this only once: onCleared always unregisters, and unregistering a receiver that was
     * never registered throws.
     */
    fun startListenBroadcast() {
        ContextCompat.registerReceiver(
            getApplication(), stateReceiver, IntentFilter(V2RayServiceManager.ACTION_STATE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(stateReceiver)
        super.onCleared()
    }

    fun reloadServerList() {
        // Guids whose config is missing are skipped, so the cache can be shorter than the stored
        // list.
        serversCache.clear()
        MmkvManager.decodeServerList().forEach { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { serversCache.add(ServersCache(guid, it)) }
        }
        // This uses setValue, so reloadServerList must run on the main thread.
        updateListAction.value = -1
    }

    /** The list is reloaded by the caller: this may run off the main thread. */
    fun removeAllServer() {
        MmkvManager.removeAllServer()
    }

    /** Removes each server whose config equals an earlier one's apart from the remarks. */
    fun removeDuplicateServer() {
        val kept = mutableListOf<ServerConfig>()
        serversCache.forEach {
            // Remarks are blanked and data-class equality compares every other field. So A and B
            // with the same address and port but named x and y count as one: B is removed and A
            // kept. Custom servers are compared by fullConfig as well.
            val config = it.config.copy(remarks = "")
            if (config in kept) MmkvManager.removeServer(it.guid) else kept.add(config)
        }
        reloadServerList()
    }

    fun swapServer(fromPosition: Int, toPosition: Int) {
        // The same swap is applied to the cache and the store, so the rows and the stored order
        // stay aligned.
        Collections.swap(serversCache, fromPosition, toPosition)
        MmkvManager.swapServer(fromPosition, toPosition)
    }

    /** Stores a whole core config (a JSON object), named by its remarks. Malformed text throws. */
    fun appendCustomConfigServer(server: String) {
        // A missing remarks field gives an empty name. The server is stored under a new guid at
        // the end of the list.
        val remarks = Gson().fromJson(server, JsonObject::class.java).get("remarks")?.asString.orEmpty()
        MmkvManager.encodeServerConfig("", ServerConfig(EConfigType.CUSTOM, remarks = remarks, fullConfig = server))
    }

    /** Measures the delay through the running core; the text contains R.string.success on success. */
    fun testCurrentServerRealPing() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = try {
                // Measures through the core that the VPN service is running.
                val delay = V2RayServiceManager.coreController.measureDelay(Utils.getDelayTestUrl())
                getApplication<Application>().getString(R.string.connection_test_available, delay)
            } catch (e: Exception) {
                getApplication<Application>().getString(R.string.connection_test_error, e.message)
            }
            // Uses postValue because this runs on an IO thread.
            updateTestResultAction.postValue(result)
        }
    }

    fun testAllTcping() = testAll { config ->
        val start = System.currentTimeMillis()
        // Times one TCP connect with a 3-second timeout. For example, a connect that returns after
        // 42 ms gives 42, stored as "42ms". use closes the socket.
        Socket().use { it.connect(InetSocketAddress(config.address, config.port), 3000) }
        System.currentTimeMillis() - start
    }

    /**
     * Builds each server's own core config and has the library measure the delay through it.
     */
    fun testAllRealPing() = testAll { config ->
        Libv2ray.measureOutboundDelay(V2rayConfigUtil.getV2rayConfig(config), Utils.getDelayTestUrl())
    }

    /** Keeps each server's delay, or a failure, as its test result and refreshes its row. */
    private fun testAll(measure: (ServerConfig) -> Long) {
        // Takes a snapshot, so later reloads do not affect the loop; each index is a position in
        // this snapshot.
        val servers = serversCache.toList()
        viewModelScope.launch(Dispatchers.IO) {
            // Tests the servers one after another, not in parallel.
            servers.forEachIndexed { index, server ->
                val result = try {
                    "${measure(server.config)}ms"
                } catch (e: Exception) {
                    getApplication<Application>().getString(R.string.connection_test_fail)
                }
                // Stores the result before the row refresh, so onBindViewHolder reads the new
                // value.
                MmkvManager.encodeServerTestResult(server.guid, result)
                // Switches to the main thread because setValue requires it.
                withContext(Dispatchers.Main) { updateListAction.value = index }
            }
        }
    }

    /** Stores the shipped routing rules as rule_set when none is stored. */
    fun initRoutingRulesets(context: Context) {
        val settings = MMKV.defaultMMKV()
        // Runs on the caller's thread and reads the whole raw resource at once.
        if (settings.decodeString("rule_set") == null) {
            settings.encode("rule_set", context.resources.openRawResource(R.raw.rule_set).bufferedReader().use { it.readText() })
        }
    }

    /** Copies the core's data files (*.dat) shipped under assets/ into the folder the core reads. */
    fun initAssets(assets: AssetManager) {
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on every call and overwrites existing copies, so they always match the shipped
            // files.
            val dir = File(getApplication<Application>().filesDir, "assets").apply { mkdirs() }
            // Only .dat files at the assets root are copied; a null listing copies nothing.
            assets.list("")?.filter { it.endsWith(".dat") }?.forEach { name ->
                assets.open(name).use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
            }
        }
    }
}
