/*
 * Sends one behaviour event as a GET to ServerUrls.baseUrl, with every field URL-encoded into the
 * query string. Defaults fill uid, app version, channel and product, and report adds device model,
 * brand, OS release and SDK level. The optional succ callback runs only after the call completes
 * without throwing, and report then returns true.
 */
package com.rentanor.fishingrod.report

import android.os.Build
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.ext.getChannel
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.util.DeviceUtil
import okhttp3.Request
import java.net.URLEncoder

internal data class Behaviour(
    val type: String,
    val action: String,
    val mid: String = DeviceUtil.getUid(),
    val appver: Int = 5,
    val channel: String = App.instance().getChannel(),
    val product: String = "none",
    val important: Boolean = false,
    private val succ: (() -> Unit)? = null
) : ReportTask() {

    override fun report(): Boolean {
        val params = hashMapOf<String, Any>()
        params["action"] = action
        params["type"] = type
        params[ReportKeys.midKey] = mid
        params["appver"] = appver
        params[ReportKeys.channelKey] = channel
        params[ReportKeys.productKey] = product
        params[ReportKeys.modelKey] = android.os.Build.MODEL
        params[ReportKeys.brandKey] = android.os.Build.BRAND
        params["os"] = android.os.Build.VERSION.RELEASE
        params["sdk_int"] = Build.VERSION.SDK_INT

        // Keys and values are encoded with the platform default charset, and hashMapOf keeps no
        // fixed order, so ?type=x&action=y may come out as ?action=y&type=x.
        val paramsList = params.map { "${URLEncoder.encode(it.key)}=${URLEncoder.encode(it.value.toString())}" }
        val paramString = paramsList.joinToString("&", "?")

        Logger.info("statistics", "behaviour : ${ServerUrls.baseUrl}${paramString}")

        var result = false
        try {
            // The response is closed unread, so any HTTP status counts as success; only a thrown
            // exception, including one from succ, leaves result false.
            ServerRequester.httpClient.newCall(Request.Builder().url("${ServerUrls.baseUrl}${paramString}").get().build()).execute().close()
            succ?.invoke()
            result = true
        } catch (throwable: Throwable) {
            Logger.error("Lang", "defaults with $result", throwable)
        }

        return result
    }
}
