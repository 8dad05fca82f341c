package com.rentanor.fishingrod.refactor.model

class AppInfo {
    var qcmsdid: String = ""
    var downloadUrl: String = ""
    var appName: String = ""
    var appDesc: String = ""
    var appIcon: String = ""
    var browserUrl: String? = null
    var packageName: String = ""
    var appMd5: String = ""
    var size: String = ""
    var type: Int = defaultType
    /**
     * Stored in JSON as an int: true is written as highPriority (1) and false as lowPriority (0).
     */
    private var localPriority: Boolean = false

    fun getLocalPriority() = localPriority

    fun setLocalPriority(high: Boolean) {
        localPriority = high
    }

    fun isDefaultType() = type == defaultType

    fun toJson(): org.json.JSONObject {
        val obj = org.json.JSONObject()
        try {
            obj.put("qcmsdid", qcmsdid)
            obj.put("app_name", appName)
            obj.put("app_icon", appIcon)
            obj.put("download_url", downloadUrl)
            // With Android's org.json, putting a null value removes the key, so a null browserUrl
            // leaves browser_url out.
            obj.put("browser_url", browserUrl)
            obj.put("packagename", packageName)
            obj.put("app_md5", appMd5)
            obj.put("app_desc", appDesc)
            obj.put("size", size)
            obj.put("type", type)
            obj.put("local_priority", if (localPriority) highPriority else lowPriority)
        } catch (e: org.json.JSONException) {
            e.printStackTrace()
        }

        return obj
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other === this) {
            return true
        }

        if (other is AppInfo) {
            return other.packageName == packageName
        }

        return false
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    fun toDownloadInfo(): com.rentanor.fishingrod.download.ApkItem {
        // The third argument is InstallConfig.PAGE_VA; appDesc, appMd5 and appIcon land in
        // description, sigMd5 and logoUrl.
        val info = com.rentanor.fishingrod.download.ApkItem(qcmsdid, downloadUrl, com.rentanor.fishingrod.download.InstallConfig.PAGE_VA)
        info.packageName = packageName
        info.description = appDesc
        info.sigMd5 = appMd5
        info.logoUrl = appIcon
        info.name = appName
        info.size = size
        return info
    }

    companion object {
        private var defaultType = 10
        private var highPriority = 1
        private val lowPriority = 0

        private val maxLength = 11

        fun getDefaultType() = defaultType
        fun getHighPriority() = highPriority
        fun getLowPriority() = lowPriority

        fun fromJson(item: org.json.JSONObject): AppInfo {
            val appInfo = AppInfo()
            appInfo.qcmsdid = item.optString("qcmsdid")
            appInfo.downloadUrl = item.optString("download_url")
            appInfo.appName = item.optString("app_name")
            appInfo.appIcon = item.optString("app_icon")
            // optString gives an empty string for a missing key, so a record saved with a null
            // browserUrl reads back with browserUrl empty, not null.
            appInfo.browserUrl = item.optString("browser_url")
            appInfo.packageName = item.optString("packagename")
            appInfo.appMd5 = item.optString("app_md5")
            appInfo.appDesc = item.optString("app_desc")
            appInfo.size = item.optString("size")
            // A missing or non-numeric type falls back to defaultType, 10.
            appInfo.type = item.optInt("type", defaultType)
            // Only a value equal to highPriority counts as high: 1 gives true, while 0, 2 or a
            // missing key give false.
            appInfo.localPriority = item.optInt("local_priority", lowPriority) == highPriority
            return appInfo
        }

        /**
         * Expects a JSON object holding the array under ConfigKeys.dataKey; text that is not a
         * JSON object yields an empty list.
         */
        fun parseList(contents: String): List<AppInfo> {
            try {
                return parseArray(org.json.JSONObject(contents))
            } catch (e: org.json.JSONException) {
                e.printStackTrace()
            }

            return listOf()
        }

        private fun parseArray(obj: org.json.JSONObject): List<AppInfo> {
            try {
                // A missing or non-array data field throws JSONException here, and the method then
                // returns an empty list.
                val array = obj.getJSONArray(com.rentanor.fishingrod.refactor.model.ConfigKeys.dataKey)
                val list = ArrayList<AppInfo>()
                for (i in 0 until array.length()) {
                    list.add(fromJson(array.optJSONObject(i)))
                }
                return list
            } catch (e: org.json.JSONException) {
                e.printStackTrace()
            }

            return listOf()
        }
    }
}
