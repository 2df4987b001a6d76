/*
 * Adapter for the obfuscated OkHttp names that MainActivity calls (package k). Each class hands on
 * to the real com.squareup.okhttp3:okhttp 4.x; nothing here does network work of its own.
 */
package k

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/** The client. */
class y_2 internal constructor(private val client: OkHttpClient) {
    fun u(request: a0_2) = e(client.newCall(request.request))

    class a_2 {
        private val builder = OkHttpClient.Builder()
        fun b(timeout: Long, unit: TimeUnit) = apply { builder.connectTimeout(timeout, unit) }
        fun H(timeout: Long, unit: TimeUnit) = apply { builder.readTimeout(timeout, unit) }
        fun G(timeout: Long, unit: TimeUnit) = apply { builder.writeTimeout(timeout, unit) }
        fun a() = y_2(builder.build())
    }
}

/** The request. */
class a0_2 internal constructor(internal val request: Request) {
    class a_2 {
        private val builder = Request.Builder()
        fun f(url: String) = apply { builder.url(url) }
        fun a() = a0_2(builder.build())
    }
}

/** The call; p enqueues it. */
class e internal constructor(private val call: Call) {
    fun p(callback: f) = call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = callback.a(this@e, e)
        override fun onResponse(call: Call, response: Response) = response.use { callback.b(this@e, c0(it)) }
    })
}

/** The callback: a on failure, b on a response. */
interface f {
    fun a(call: e, e: IOException)
    fun b(call: e, response: c0)
}

/** The response: A() success, d() the body, u() the status code. */
class c0 internal constructor(private val response: Response) {
    fun A() = response.isSuccessful
    fun d() = response.body?.let { d0(it) }
    fun u() = response.code
}

/** The response body; u() is its text. */
class d0 internal constructor(private val body: ResponseBody) {
    fun u() = body.string()
}
