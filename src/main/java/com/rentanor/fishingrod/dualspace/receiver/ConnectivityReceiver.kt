/*
 * Resumes stalled downloads when a connectivity broadcast arrives and the device reports a
 * connection.
 */
package com.rentanor.fishingrod.dualspace.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.download2.ApkDownloadMgr
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.refactor.item.DownloadItem
import com.rentanor.fishingrod.refactor.model.NetworkType
import com.rentanor.fishingrod.util.NetworkStatus

class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Each DownloadItem that is paused or waiting goes to ApkDownloadMgr.addTask when its
        // network type allows the current link.
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action && NetworkStatus.isConnected()) {
            // Because && binds tighter than ||, the network test reads as ALL, or WIFI while on
            // Wi-Fi. A paused WIFI item on mobile data is skipped.
            DualSpaceManager.items.filter {
                it is DownloadItem
                        && (it.getTaskStatus() == DownloadStatus.paused
                        || it.getTaskStatus() == DownloadStatus.waiting)
                        && (it.networkType == NetworkType.ALL
                        || it.networkType == NetworkType.WIFI && NetworkStatus.isWifi())
            }.map { it as DownloadItem }.forEach {
                ApkDownloadMgr.instance.addTask(it.taskInfo)
            }
        }
    }
}
