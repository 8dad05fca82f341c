package com.rentanor.fishingrod.util

object SystemPropertyUtil {

    /**
     * Reads a system property through android.os.SystemProperties; "" when it is not set.
     */
    fun getSystemProperty(key: String): String {
        val clazz = Class.forName("android.os.SystemProperties")
        return clazz.getMethod("get", String::class.java).invoke(null, key) as String
    }
}
