package com.rentanor.fishingrod.report

import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.util.ThreadUtil
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

object ServerRequester {

    private const val defaultTimeoutMs = 10000L

    val httpClient = OkHttpClient()

    /**
     * Sends the reporter's module off the main thread; on the main thread the reporter gets its
     * module's answer ({errno, msg, data}), or handleResult(false, null) on any failure.
     */
    fun reportModule(server: BaseServer, reporter: Reporter, timeoutMs: Long = defaultTimeoutMs) {
        ThreadUtil.runInBackground {
            val result = try {
                val request = server.buildRequest(listOf(reporter)) ?: throw IOException("no request for ${server.serverName}")
                val client = httpClient.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                client.newCall(request).execute().use {
                    JSONObject(it.body()!!.string()).getJSONObject(reporter.getName())
                }
            } catch (t: Throwable) {
                Logger.warn(server.tag, t)
                null
            }
            ThreadUtil.runOnMainThread { reporter.handleResult(result != null, result) }
        }
    }
}
