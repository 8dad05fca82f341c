/*
 * Keeps the list of apk download tasks, loads it from the database on construction, and runs the
 * tasks through the queue of the base class. addTask and removeTask update the in-memory list, the
 * database and the queue together. The base class reports each state change back through
 * onStatusChanged, which saves success, drops installed tasks, tells the registered listeners and
 * then calls install on the item. A package broadcast receiver, registered in init, finds the new
 * package in ApkItem.items and marks the matching item installed, which removes its task.
 */
package com.rentanor.fishingrod.download2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.apkdb.ApkDbHelper
import com.rentanor.fishingrod.dualspace.receiver.ConnectivityReceiver
import com.rentanor.fishingrod.download.ApkItem
import com.rentanor.fishingrod.download.DownloadItem
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.download.Downloader
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.report.Installation
import com.rentanor.fishingrod.report.Sources
import com.rentanor.fishingrod.report.StatisticsReporter
import com.rentanor.fishingrod.util.FileUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class ApkDownloadMgr private constructor() : DownloadMgr() {
    interface Listener {
        fun onTaskUpdated(item: ApkItem)
    }

    companion object {
        // package installs and replacements, matched on the "package" data scheme
        private val packageFilter = object : IntentFilter() {
            init {
                addAction("android.intent.action.PACKAGE_ADDED")
                addAction("android.intent.action.PACKAGE_REPLACED")
                addDataScheme("package")
            }
        }

        /**
         * lazy is synchronized by default, so the constructor, which also registers the receivers,
         * runs only once even if two threads first read instance at the same time.
         */
        private val instanceLazy = lazy { ApkDownloadMgr() }
        val instance: ApkDownloadMgr
            get() = instanceLazy.value

    }

    class NetworkChangeFilter : IntentFilter() {
        init {
            addAction("android.net.conn.CONNECTIVITY_CHANGE")
        }
    }

    /**
     * A copy-on-write list lets callers iterate over a snapshot while downloader threads remove or
     * add tasks.
     */
    val tasks = CopyOnWriteArrayList<ApkItem>()
    private val downloadDao = ApkDbHelper.instance
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val connectivityReceiver: BroadcastReceiver = ConnectivityReceiver()
    private val packageReceiver: BroadcastReceiver
    private val networkFilter = NetworkChangeFilter()

    init {
        // Restored tasks are not enqueued here, so they stay idle until addTask or enqueue is
        // called for them.
        tasks.addAll(downloadDao.queryAll())
        packageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (TextUtils.equals("android.intent.action.PACKAGE_ADDED", action) || TextUtils.equals("android.intent.action.PACKAGE_REPLACED", action)) {
                    // These broadcasts carry a "package:<name>" data URI, so schemeSpecificPart is
                    // the bare package name.
                    val newPkg = intent.data!!.schemeSpecificPart
                    Logger.info(DownloadMgr.tag, "new-added package: $newPkg listening : ${ApkItem.items.keys}")
                    // remove rather than get, so a later replacement broadcast for the same
                    // package does not mark the item installed a second time.
                    val item = ApkItem.items.remove(newPkg)
                    if (item != null) {
                        Logger.info(DownloadMgr.tag, "installed $item")
                        item.status = DownloadStatus.installed
                        this@ApkDownloadMgr.onStatusChanged(item)
                    }
                }
            }
        }
        val context = App.instance()
        // unregisterReceiver throws for a receiver that is not registered; that exception is only
        // logged, and the finally block registers both receivers either way.
        try {
            context.unregisterReceiver(packageReceiver)
            context.unregisterReceiver(connectivityReceiver)
        } catch (t: Throwable) {
            // normal and no impact
            Logger.warn(DownloadMgr.tag, "", t)
        } finally {
            context.registerReceiver(packageReceiver, packageFilter)
            context.registerReceiver(connectivityReceiver, networkFilter)
        }
    }

    @JvmOverloads
    fun addTask(item: ApkItem?, enqueue: Boolean = true) {
        if (item == null)
            return

        // A known id reuses the stored task, so the passed item is only checked for null and its
        // id. For example, adding a second object with id "x" re-enqueues the first "x".
        val task = findTask(item.id)
        if (task == null) {
            tasks.add(item)
            if (enqueue)
                enqueue(item)
            // The exists check stops a task restored from the database from being inserted twice.
            if (!downloadDao.exists(item)) {
                downloadDao.insert(item)
            }
            // The start record is written only when a new id is added, not on re-enqueue.
            StatisticsReporter.addRecord(Installation(Sources.DownloadStates.virtualAppsKey, item.id,
                    item.name, Sources.DownloadStates.startDownloadKey))
        } else if (enqueue)
            enqueue(task)
    }

    fun removeTask(item: ApkItem?) {
        if (item == null)
            return
        // The branch below reads the status of the passed item, while the database row, the reset
        // and the temp file use the stored task with the same id.
        val task = tasks.firstOrNull { TextUtils.equals(it.id, item.id) } ?: return
        when (item.status) {
            DownloadStatus.waiting ->
                removePending(item)
            DownloadStatus.downloading ->
                cancel(item)
            DownloadStatus.success ->
                item.deleteDownloadedFile()
            else -> {
            }
        }
        downloadDao.delete(task)
        task.let {
            it.status = DownloadStatus.removed
            it.progress = 0f
        }
        // The partial temp file is deleted whatever the status was.
        FileUtil.deleteFile(File(Downloader.toTempPath(task.filePath)))
        tasks.remove(task)
    }

    fun findTask(id: String): ApkItem? {
        // An empty id returns null without scanning the list.
        return if (!TextUtils.isEmpty(id)) tasks.firstOrNull { TextUtils.equals(it.id, id) } else null
    }

    fun addListener(listener: Listener?) {
        if (listener != null)
            listeners.add(listener)
    }

    fun removeListener(listener: Listener?) {
        if (listener != null)
            listeners.remove(listener)
    }

    private fun notifyListeners(item: ApkItem) {
        listeners.forEach { it.onTaskUpdated(item) }

    }

    override fun onStatusChanged(item: DownloadItem) {
        if (item is ApkItem) {
            when (item.status) {
                DownloadStatus.removed,
                DownloadStatus.waiting,
                DownloadStatus.downloading,
                DownloadStatus.paused,
                DownloadStatus.error -> {
                }
                // Removing installed tasks from the list and the database means they are not
                // restored on the next start.
                DownloadStatus.installed -> {
                    tasks.remove(item)
                    downloadDao.delete(item)
                }
                // The downloaded flag is saved, so a task restored later still shows as
                // downloaded.
                DownloadStatus.success -> {
                    item.downloaded = true
                    downloadDao.update(item)
                }
                else -> {
                }
            }
            // Listeners hear every status, progress updates included, before install is called on
            // the item.
            notifyListeners(item)
            item.install()
        }
    }
}
