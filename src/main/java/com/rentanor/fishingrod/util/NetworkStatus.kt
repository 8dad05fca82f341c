/*
 * Tells whether the device's active network is connected, and whether it is Wi-Fi, by asking the
 * system connectivity service.
 */
package com.rentanor.fishingrod.util

import android.content.Context
import android.net.ConnectivityManager
import com.rentanor.fishingrod.App

object NetworkStatus {

    private fun manager(): ConnectivityManager {
        return App.instance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun isConnected(): Boolean {
        // No active network counts as not connected.
        return manager().activeNetworkInfo?.isConnected == true
    }

    fun isWifi(): Boolean {
        val info = manager().activeNetworkInfo
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }
}
