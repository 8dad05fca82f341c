/*
 * Stores and reads typed values in SharedPreferences files chosen by name, through one shared,
 * lazily filled cache. Every accessor resolves its file with getPreferences; a null or empty name
 * selects the file named after the app package with a _preferences suffix. Writes use apply, so
 * they are saved in the background.
 */
package com.rentanor.fishingrod.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.rentanor.fishingrod.App

object PreferenceUtil {

    /**
     * Keyed by file name and guarded by synchronizing on itself, so concurrent first calls store
     * one instance per name.
     */
    private val preferencesCache = HashMap<String, SharedPreferences>()

    private fun getPreferences(name: String?): SharedPreferences {
        var p: SharedPreferences?
        if (!TextUtils.isEmpty(name)) {
            synchronized(preferencesCache) {
                p = preferencesCache[name!!]
                if (p == null) {
                    p = App.instance().getSharedPreferences(name, Context.MODE_PRIVATE)
                    preferencesCache[name] = p!!
                }
            }
        } else {
            synchronized(preferencesCache) {
                val newName = "${App.instance().packageName}_preferences"
                p = preferencesCache[newName]
                if (p == null) {
                    p = App.instance().getSharedPreferences(newName, Context.MODE_PRIVATE)
                    preferencesCache[newName] = p!!
                }
            }
        }
        return p!!
    }

    /**
     * Unlike the other methods, name has no default here, so callers must pass null to use the
     * package-named file.
     */
    fun remove(key: String, name: String?) {
        val editor = getPreferences(name).edit()
        editor.remove(key)
        editor.apply()
    }

    fun putLong(key: String, value: Long, name: String? = null) {
        val editor = getPreferences(name).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun getLong(key: String, defaultValue: Long, name: String? = null): Long {
        val preferences = getPreferences(name)
        var value = defaultValue
        // If the key holds another type, getLong throws and a stored String is parsed: 42 as text
        // becomes 42. A non-numeric or non-String value keeps defaultValue.
        try {
            value = preferences.getLong(key, value)
        } catch (e: Exception) {
            try {
                value = java.lang.Long.valueOf(preferences.getString(key, null))
            } catch (ignore: Exception) {
            }

        }

        return value
    }

    fun putInt(key: String, value: Int, name: String? = null) {
        val editor = getPreferences(name).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getInt(key: String, defaultValue: Int, name: String? = null): Int {
        val preferences = getPreferences(name)
        var value = defaultValue
        try {
            // Same fallback as getLong; any parse or type failure keeps defaultValue.
            value = preferences.getInt(key, value)
        } catch (e: Exception) {
            try {
                value = java.lang.Integer.valueOf(preferences.getString(key, null))
            } catch (ignore: Exception) {
            }

        }

        return value
    }

    /**
     * getBoolean and getString have no fallback, so a value stored under another type makes them
     * throw.
     */
    fun getBoolean(key: String, defaultValue: Boolean, name: String? = null): Boolean {
        return getPreferences(name).getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean, name: String? = null) {
        val editor = getPreferences(name).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun getString(key: String, defaultValue: String? = null, name: String? = null): String? {
        return getPreferences(name).getString(key, defaultValue)
    }

    fun putString(key: String, value: String, name: String? = null) {
        val editor = getPreferences(name).edit()
        editor.putString(key, value)
        editor.apply()
    }
}
