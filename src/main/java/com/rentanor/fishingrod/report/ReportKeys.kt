/*
 * Holds the JSON and query-parameter key names shared by the report builders, so every sender uses
 * the same field names.
 */
package com.rentanor.fishingrod.report

object ReportKeys {
    val errnoKey = "errno"
    val msgKey = "msg"
    val dataKey = "data"
    val modelKey = "model"
    val brandKey = "brand"
    val appVerKey = "appVer"
    val channelKey = "channel"
    val midKey = "mid"
    val productKey = "product"
}
