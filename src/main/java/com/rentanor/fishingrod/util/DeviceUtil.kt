/*
 * Supplies device identity values and a CPU architecture check. getUid is the entry point for a
 * stable id: it serves an in-memory copy, otherwise the one saved in preferences, otherwise one
 * built by generateDeviceId from the telephony device id and ANDROID_ID, hashed and then saved, so
 * later runs reuse the same value.
 */
package com.rentanor.fishingrod.util

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.logging.Logger

object DeviceUtil {

    private val tag = "${DeviceUtil::class.java.simpleName}:morgan";

    private val preUidKey : String = "pre_uid";

    fun getDeviceId() : String {
        // Any exception while reading the telephony id leaves this empty.
        var deviceId : String ?= "";
        try {
            deviceId = (App.instance().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId;
        }
        catch (e: Exception){
            e.printStackTrace();
        }
        return deviceId ?: "";
    }

    private var cachedId : String? = "";
    private var cachedIndex : Int = -1;
    private fun generateDeviceId(): String {

        //设备IMEI，可能为空
        val imei : String = getDeviceId();
        //系统的ANDROID_ID
        val androidId = Settings.Secure.getString(App.instance().getContentResolver(), Settings.Secure.ANDROID_ID);

        // An empty IMEI simply contributes nothing, so the id can rest on ANDROID_ID alone.
        val source = imei + androidId.toString();

        // An empty source is returned as is rather than hashed.
        val uid = if (TextUtils.isEmpty(source)) source else CryptoUtil.md5String(source)
        return uid ?: "";
    }

    fun getUid(): String {
        // Preferences are read only when the in-memory copy is empty, and generation happens only
        // when preferences are empty too.
        if (TextUtils.isEmpty(cachedId)) {
            cachedId = PreferenceUtil.getString(preUidKey, "");
            //本地没有保存过UID时重新生成并保存
            if (TextUtils.isEmpty(cachedId)) {
                cachedId = generateDeviceId();
                PreferenceUtil.putString(preUidKey, cachedId!!);
            }
        }
        return cachedId!!;
    }

    fun isX86(): Boolean {
        try {
            val cpuAbi: String = SystemPropertyUtil.getSystemProperty("ro.product.cpu.abi");
            // These are substring matches, so "x86_64" also counts.
            return cpuAbi.contains("x86") || cpuAbi.contains("x32");
        } catch (t: Throwable) {
            // Any failure reading the property is logged and falls through to false.
            Logger.error(tag, t.message ?: "")
        }
        return false;
    }

}
