/*
 * Requests the ad configuration from the server under the report name adConfig, keeps its data
 * object in the shared config property and passes it to an optional callback. Callers read
 * placement entries such as mainSplash from config and pick an ad network by the entry's src
 * value.
 */
package com.rentanor.fishingrod.ad

import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.report.BaseReport
import com.rentanor.fishingrod.report.ServerCommon
import com.rentanor.fishingrod.report.ServerRequester
import org.json.JSONObject

object AdLoader {
    object AdSource {
        const val baiduSource = "baidu"
        /**
         * Compared with a placement's src string, so it has to equal the value the server sends
         * for Tencent.
         */
        const val tencentSource = "tengxun"
        private const val emptyValue = ""
    }

    var config: JSONObject? = null
    val prefetchTag = "Prefetch"

    object PlacementIds {
        const val appSplashPlacement = "appSplash"
        const val mainSplashPlacement = "mainSplash"
        const val mainBannerPlacement = "mainBanner"
    }

    fun fetchConfig(function: ((JSONObject?) -> Unit)? = null) {
        val baseReport = object : BaseReport() {
            override fun getName(): String {
                return "adConfig"
            }

            override fun handleResult(isSuccess: Boolean, result: JSONObject?): Boolean {
                Logger.error(prefetchTag, "isSuccess : $isSuccess  result: $result")
                // A failed or empty response sets config to null, so an earlier successful config
                // is not kept.
                config = if (isSuccess && result != null) {
                    result.optJSONObject("data")
                } else {
                    null
                }

                function?.invoke(config)
                return true
            }
        }
        ServerRequester.reportModule(ServerCommon, baseReport, 3000)
    }


}
