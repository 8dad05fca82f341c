package com.rentanor.fishingrod.report

import org.json.JSONObject

interface Reporter {

    /**
     * Module name which will be used as key used when construct server api request body.
     */
    fun getName(): String

    fun handleResult(success: Boolean, data: JSONObject?): Boolean

    fun buildPostData(): JSONObject
}
