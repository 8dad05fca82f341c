/*
 * Gives Reporter implementations defaults: an empty JSON post body and a result handler that
 * always returns false.
 */
package com.rentanor.fishingrod.report

import org.json.JSONObject

abstract class BaseReport : Reporter {
    override fun buildPostData(): JSONObject {
        return JSONObject()
    }

    override fun handleResult(success: Boolean, data: JSONObject?): Boolean {
        return false
    }
}
