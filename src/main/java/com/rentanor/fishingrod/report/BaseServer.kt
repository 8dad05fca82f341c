/*
 * Builds the device-identifying JSON header shared by server requests and leaves request
 * construction to subclasses. buildStableBaseObject fills model, brand, app version, channel, uid
 * and product once, caches the serialized string, and returns a freshly parsed copy each call.
 * buildBaseObject adds a millisecond timestamp under "t" to that copy. Both return null and log a
 * warning on failure.
 */
package com.rentanor.fishingrod.report

import android.text.TextUtils
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.util.DeviceUtil
import okhttp3.Request
import org.json.JSONObject

abstract class BaseServer(val url: String) {
    open val serverName: String
        get() = "Server"

    open val modulesKey: String
        get() = "modules"

    val tag = "TalkWithServer"

    /**
     * Serialized base object; empty until the first successful build, after which it is reused.
     */
    private var cachedBaseObject = ""

    open fun isValid(): Boolean {
        return !TextUtils.isEmpty(url)
    }

    fun buildBaseObject(): JSONObject? {
        return try {
            buildStableBaseObject()?.apply { put("t", System.currentTimeMillis()) }
        } catch (throwable: Throwable) {
            Logger.warn(tag, "build base object failed", throwable)
            null
        }
    }

    fun buildStableBaseObject(): JSONObject? {
        return try {
            if (TextUtils.isEmpty(cachedBaseObject)) {
                val base = JSONObject()
                base.put(ReportKeys.modelKey, android.os.Build.MODEL)
                base.put(ReportKeys.brandKey, android.os.Build.BRAND)
                base.put(ReportKeys.appVerKey, 5)
                base.put(ReportKeys.channelKey, "360")
                base.put(ReportKeys.midKey, DeviceUtil.getUid())
                base.put(ReportKeys.productKey, "none")
                cachedBaseObject = base.toString()
            }
            // Parsing the cached string gives each caller its own object, so the "t" added by
            // buildBaseObject never lands in the cache.
            return JSONObject(cachedBaseObject)
        } catch (throwable: Throwable) {
            Logger.warn(tag, "build stable base object failed", throwable)
            null
        }
    }

    abstract fun buildRequest(moduleList: List<Reporter>): Request?
}
