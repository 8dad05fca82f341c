/*
 * Reports one installation status as a GET request to ServerUrls.baseUrl. It sends source as type
 * and status as action, alongside the app identifier, name, version, channel, uid and device
 * details. Defaults fill version, channel, uid and product. report returns true when the call
 * completes without throwing, and otherwise logs the error and returns false.
 */
package com.rentanor.fishingrod.report

import android.os.Build
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.ext.getChannel
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.util.DeviceUtil
import okhttp3.Request
import java.net.URLEncoder

/**
 * 安装数据统计
 */
internal data class Installation(
    val source: String,
    val qcmsId: String,
    val appName: String,
    val status: String,
    val appver: Int = 5,
    val channel: String = App.instance().getChannel(),
    val mid: String = DeviceUtil.getUid(),
    val product: String = "none"
) : ReportTask() {

    override fun report(): Boolean {
        // A LinkedHashMap keeps the query parameters in insertion order, e.g.
        // ?type=...&action=...&qcmd_id=..., with the qcmsId property sent under the qcmd_id key.
        val params: LinkedHashMap<String, Any> = linkedMapOf()
        params["type"] = source
        params["action"] = status
        params["qcmd_id"] = qcmsId
        params["app_name"] = appName
        params["appver"] = appver
        params[ReportKeys.channelKey] = channel
        params[ReportKeys.midKey] = mid
        params["sign_name"] = "android"

        params[ReportKeys.modelKey] = android.os.Build.MODEL
        params[ReportKeys.brandKey] = android.os.Build.BRAND
        params["os"] = android.os.Build.VERSION.RELEASE
        params["sdk_int"] = Build.VERSION.SDK_INT
        params[ReportKeys.productKey] = product

        val paramsList = params.map { "${URLEncoder.encode(it.key)}=${URLEncoder.encode(it.value.toString())}" }
        val paramString = paramsList.joinToString("&", "?")

        Logger.info("statistics", "installation : ${ServerUrls.baseUrl}${paramString}")
        var result = false
        try {
            // No method is set, so OkHttp's builder defaults to GET; the response is closed
            // unread, and any HTTP status counts as success.
            ServerRequester.httpClient.newCall(Request.Builder()
                .url("${ServerUrls.baseUrl}${paramString}")
                .build()).execute().close()
            result = true
        } catch (throwable: Throwable) {
            Logger.error("Lang", "defaults with $result", throwable)
        }

        return result
    }
}
