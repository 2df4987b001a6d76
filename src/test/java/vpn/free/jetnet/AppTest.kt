/*
 * Base class for Robolectric tests that drive the app end to end. startApp launches through the
 * splash screen. idle and waitUntil advance the main looper and act as the system for any started
 * services. serve, deploy, encrypt, serverInfo and vmess build a local server-info host and its
 * data, and serverInfo's pairs override the default fields by key.
 */
package vpn.free.jetnet

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import vpn.free.jetnet.ui.MainActivity
import vpn.free.jetnet.ui.SplashActivity
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The device's stand-in: there is no tun device here, so establish() hands back a pipe's end. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Closes the pipe's write end and returns the read end, which V2RayVpnService holds and later
     * closes.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}

/** Plays the user and the host: starts the app from its launcher, runs services, serves HTTP locally. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
abstract class AppTest {
    /**
     * These are getters, so each access reads the current application and default MMKV store.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val settings: MMKV get() = MMKV.defaultMMKV()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Keyed by service class name, so a second start of a live service reuses its controller, as
     * the system reuses a running service.
     */
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private val servers = mutableListOf<HttpServer>()

    /** Notifications allowed, ads off, and the server info fresh, so that no fetch replaces the servers. */
    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        settings.encode("show_ads", "20")
        settings.encode("last_server_info", System.currentTimeMillis())
    }

    /**
     * Stops each local server immediately, so its port and thread do not outlast the test.
     */
    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /** Opens the splash as the launcher does, then the main screen that it starts. */
    fun startApp(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Uses the intent the splash actually started, so MainActivity receives what a real launch
        // gives it.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        return activity
    }

    /** Creates the services started so far, then runs the main looper for ms of its clock. */
    fun idle(ms: Long = 100) {
        // playHost runs before and after the looper run, so services started by queued work are
        // created too.
        playHost()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        playHost()
    }

    /** As the host does: creates each started service and destroys each that stopped itself. */
    @Suppress("UNCHECKED_CAST")
    private fun playHost() {
        // Destroys and forgets each service that stopped itself, so the next start of that class
        // creates it anew.
        services.values.removeIf { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        while (true) {
            // Drains the queue of started services; each intent is delivered as one start command.
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
    }

    /** Idles in small steps, in real time too, until condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // Sets a 20-second real-time limit, because local HTTP servers and IO coroutines run on
        // real threads that looper time does not advance.
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // The real sleep gives those threads time to finish between looper steps.
            Thread.sleep(20)
        }
    }

    /** A local HTTP server: each request's path gets the body that respond gives, or a 500 for null. */
    fun serve(respond: (String) -> String?): String {
        // Port 0 lets the system pick a free port, which is read back below into the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = respond(exchange.requestURI.path)?.toByteArray()
            // A length of -1 tells HttpServer there is no body, which is what the 500 case sends;
            // the 200 case sends the exact length.
            exchange.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        server.start()
        servers.add(server)
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * A vmess share link, named ps, to a loopback address over ws, using port 1 unless another is
     * given.
     */
    fun vmess(ps: String, port: Int = 1) = "vmess://" + Base64.getEncoder().encodeToString(
        """{"v":"2","ps":"$ps","add":"127.0.0.1","port":"$port","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"ws","path":"/","tls":""}""".toByteArray()
    )

    /** The server-info body: Base64 of the JSON encrypted with AES/ECB/PKCS5Padding under key. */
    fun encrypt(json: String, key: String = KEY): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key's UTF-8 bytes are used, the same as in EncryptionUtil.decrypt, so decrypt with
        // the same key recovers the JSON.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.toByteArray()))
    }

    /** Points the server-info addresses at local servers, with the key, due for a fetch. */
    fun deploy(domain: String, github: String = domain) {
        // Both addresses get /info appended, so a serve handler sees /info as the request path;
        // github defaults to the same server.
        settings.encode("domain", "$domain/info")
        settings.encode("github", "$github/info")
        settings.encode("stringFromJNI1", KEY)
        settings.encode("last_server_info", 0L)
    }

    /** A server-info response's JSON: every field that the app reads, with fields changed. */
    fun serverInfo(vararg fields: Pair<String, Any>) = Gson().toJson(
        mapOf(
            "update_version" to 21, "update_link" to "https://example.com/app", "domain" to "", "github" to "",
            "add_config" to "", "admob_1" to "", "admob_2" to "", "admob_3" to "", "show_reward" to "false",
            "show_banner" to "hide", "banner_txt" to "", "banner_btn" to "", "banner_url" to "", "banner_img" to "",
            "dns_server" to "127.0.0.1", "server_info_time" to "15", "countdown_normal" to "60",
            "countdown_reward" to "120", "countdown_full" to "40", "show_ads" to "20", "resolver_timer" to "10",
            "rule_set" to "[]", "host_checker" to "off", "host" to ""
        ) + fields
    )

    /**
     * Sets the primary clip the way a user copy would, for code that reads it through
     * Utils.getClipboard.
     */
    fun copy(text: String) = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("", text))

    /**
     * Sends a fake menu item with the given id directly to onOptionsItemSelected, as if the user
     * had tapped it.
     */
    fun menu(id: Int) = activity.onOptionsItemSelected(RoboMenuItem(id))

    /** The view with id on the dialog or sheet shown last, while it shows. */
    fun sheetWith(id: Int) = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id)

    /** Opens the server list sheet and lays out its rows. */
    fun serverList(): RecyclerView {
        // Clicking fab1 opens the sheet; idling lets the sheet show and lay out before its list is
        // read.
        activity.findViewById<View>(R.id.fab1).performClick()
        idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.server_list)
    }

    /**
     * The text of the con view, read fresh on each access.
     */
    val status get() = activity.findViewById<TextView>(R.id.con).text.toString()

    companion object {
        // Sixteen characters give AES-128; deploy stores this key, and encrypt uses it by default.
        const val KEY = "0123456789abcdef"
    }
}
