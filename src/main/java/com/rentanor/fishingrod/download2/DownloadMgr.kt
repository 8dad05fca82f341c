/*
 * Runs downloads on a fixed pool of two threads. At most two Downloader jobs are tracked in
 * runningTasks, and further items wait in pendingQueue in arrival order. submit either starts a
 * job or queues the item as waiting. Each job's TaskCallback writes status and progress into the
 * item and reports it through the subclass's onStatusChanged. When a job finishes or fails, the
 * callback submits the next pending item. submit, cancel and removePending lock the manager, so
 * the slot check and the insert happen as one step.
 */
package com.rentanor.fishingrod.download2

import android.text.TextUtils
import android.util.Pair
import com.rentanor.fishingrod.download.DownloadItem
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.download.Downloader
import com.rentanor.fishingrod.download.Downloader.DownloadListener
import com.rentanor.fishingrod.logging.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

abstract class DownloadMgr {
    // thread pool + queue + concurrency
    companion object {
        val tag = "DownloadMgr"
        private val maxConcurrent = 2 // default concurrency = 2
    }

    private val executor = Executors.newFixedThreadPool(maxConcurrent)
    private val runningTasks = ConcurrentHashMap<String, Downloader>(maxConcurrent)

    private val pendingQueue = CopyOnWriteArrayList<Pair<DownloadItem, DownloadListener?>>()

    // true = added; false = not (duplicate)
    fun enqueue(d: DownloadItem): Boolean {
        return submit(d, null)
    }

    @Synchronized
    internal fun submit(d: DownloadItem?, listener: DownloadListener?): Boolean {
        // An id that is already running or pending is rejected. Enqueueing the same item twice
        // gives true, then false.
        if (d == null || runningTasks.containsKey(d.id))
            return false

        if (pendingQueue.any {
                    TextUtils.equals(it.first.id, d.id)
                })
            return false

        // For example, with two jobs running, a third item is queued as waiting and reported. It
        // starts when one of the two jobs calls advanceQueue.
        if (runningTasks.size < maxConcurrent) {
            val job = Downloader(d)
            job.addListener(TaskCallback(d))
            if (listener != null)
                job.addListener(listener)

            // The job is recorded before it starts, so cancel can find it at once.
            runningTasks[d.id] = job
            executor.execute { job.start() }

        } else {
            pendingQueue.add(Pair(d, listener))
            d.status = DownloadStatus.waiting

            onStatusChanged(d)
        }

        return true
    }

    @Synchronized
    fun cancel(d: DownloadItem?): Boolean {
        if (d == null || !runningTasks.containsKey(d.id))
            return false
        // The slot is freed here rather than in the job's callback.
        runningTasks.remove(d.id)!!.cancel()
        return true
    }

    @Synchronized
    fun removePending(d: DownloadItem?) {
        if (d == null)
            return
        // Matches are collected first and then removed, so every entry with that id goes. The
        // item's status is left unchanged.
        pendingQueue.filter {
            TextUtils.equals(it.first.id, d.id)
        }.forEach {
            pendingQueue.remove(it)
        }

    }

    private inner class TaskCallback(private val item: DownloadItem) : DownloadListener {
        override fun onStart() {
            item.status = DownloadStatus.downloading
            item.progress = 0f

            onStatusChanged(item)
        }

        override fun onProgress(progress: Float) {
            item.status = DownloadStatus.downloading
            item.progress = progress

            onStatusChanged(item)
        }

        override fun onDone() {
            item.status = DownloadStatus.success
            item.progress = 100f

            onStatusChanged(item)
            // The entry is removed after onStatusChanged, so the id still counts as running while
            // the subclass handles success.
            runningTasks.remove(item.id)
            advanceQueue()
        }

        override fun onError(t: Throwable) {
            Logger.warn(tag, t)

            // Abort and removal leave runningTasks untouched here; cancel removes the entry
            // itself.
            if (t is Downloader.AbortException) {
                item.status = DownloadStatus.paused
            } else if (t is Downloader.RemovedException) {
                item.status = DownloadStatus.removed
            } else {
                item.status = DownloadStatus.error
                runningTasks.remove(item.id)
            }

            onStatusChanged(item)
            advanceQueue()
        }

        private fun advanceQueue() {
            try {
                if (!pendingQueue.isEmpty()) {
                    // The head is taken first. If both slots are still busy, submit puts it back
                    // at the tail as waiting.
                    val next = pendingQueue.removeAt(0)
                    submit(next.first, next.second)
                }
            } catch (t: Throwable) {
                // Failures are logged and swallowed, so an error in the next submit does not
                // propagate into the finished job's callback.
                Logger.warn(tag, t)
            }

        }
    }

    // maybe a db operation
    abstract fun onStatusChanged(item: DownloadItem)
}
