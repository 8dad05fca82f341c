/*
 * Downloads one DownloadItem's URL into a .tmp file beside the destination, resuming from the
 * bytes already there with an HTTP Range request. Once the body is fully read, the file is copied
 * to the final path. start() runs the whole transfer on the calling thread and reports to every
 * DownloadListener, including a built-in one that only logs. abort() and cancel() only set
 * volatile flags, which the read loop checks after each chunk. reset() in finally clears the flags
 * whenever start() returns, so the same Downloader can be started again.
 */
package com.rentanor.fishingrod.download

import android.text.TextUtils
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.Okio
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.util.FileUtil
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

internal class Downloader(private val dataSource: DownloadItem) {

    @Volatile
    private var aborted: Boolean = false

    @Volatile
    private var removed: Boolean = false

    @Volatile
    private var running: Boolean = false

    /**
     * Built-in logging listener, registered first so it sees every event before listeners added
     * later.
     */
    private val listener = object : DownloadListener {
        override fun onStart() {
            Logger.debug(TAG, "onStart() called " + dataSource.id)
        }

        override fun onProgress(progress: Float) {
            Logger.debug(TAG, "onProgress() called with: progress = [$progress] " + dataSource.id)
        }

        override fun onDone() {
            Logger.debug(TAG, "onDone() called " + dataSource.id)
        }

        override fun onError(e: Throwable) {
            Logger.debug(TAG, "onError() called with: e = [" + Log.getStackTraceString(e) + "]" + dataSource.id)
        }
    }

    /**
     * Copy-on-write lets addListener run from another thread while start() iterates the list.
     */
    private val listeners = CopyOnWriteArrayList<DownloadListener>(listOf(listener))

    /**
     * For example, /x/app.apk downloads into /x/app.apk.tmp; this partial file is the resume point
     * across aborts and failures.
     */
    private val tempPath = toTempPath(dataSource.filePath)

    /**
     * Note: 添加的监听器会和 task 相关; 一个 task 可以被多个监听器监听.
     */
    fun addListener(listener: DownloadListener): Boolean {
        return listeners.add(listener)
    }

    /**
     * 中断下载
     */
    fun abort() {
        // Takes effect only after the next chunk; the temp file is kept so a later start() resumes
        // from its length.
        aborted = true
    }

    /**
     * 取消下载, 包括删除文件
     */
    fun cancel() {
        // Same stop as abort, but the read loop also deletes the temp file and reports
        // RemovedException.
        removed = true
        aborted = true
    }

    /**
     * 下载开始
     */
    fun start() {
        running = true
        val dest = File(dataSource.filePath)
        // A destination that already exists short-circuits: listeners get onDone without onStart
        // or any progress.
        if (dest.exists()) {
            listeners.forEach { it.onDone() }
            reset()
            return
        }
        var len: Long
        val f = File(tempPath)
        // An existing temp file's length is the resume offset; otherwise the parent directory is
        // prepared and an empty file created, starting from 0.
        if (f.exists()) {
            len = f.length()
        } else {
            val parent = f.parent
            FileUtil.fileForPath(parent)

            try {
                val created = f.createNewFile()
                Logger.debug(TAG, "created:  dest  :: $created  $f")
                len = 0
            } catch (e: IOException) {
                listeners.forEach { it.onError(e) }
                reset()
                return
            }

        }
        listeners.forEach { it.onStart() }
        listeners.forEach { it.onProgress(0f) }
        // For example, 1000 bytes on disk gives "bytes=1000-", and 0 asks for the whole file.
        val range = String.format("bytes=%s-", len)
        var response: Response? = null
        var dSink: BufferedSink? = null
        try {
            val request = Request.Builder()
                    .url(dataSource.url)
                    .get().header("Range", range).build()
            val call = client.newCall(request)
            response = call.execute()
            val status = response.code()
            // An error answer fails the download; a whole file instead of the range starts it over.
            if (!response.isSuccessful) throw IOException("status code : $status")
            if (status != 206) len = 0
            val totalLengthStr = response.header(contentLengthHeader, "")
            Logger.debug(TAG, "status code : $status totalLength:$totalLengthStr len:$len")
            // A partial reply's Content-Length counts only the remaining bytes, so the offset is
            // added back: 4000 remaining with len 1000 gives 5000. A missing or zero header leaves
            // 0.
            val totalLength: Int = (if (!TextUtils.isEmpty(totalLengthStr)) {
                val result = Integer.parseInt(totalLengthStr)
                if (result == 0) {
                    result
                } else {
                    result + len.toInt()
                }

            } else {
                0
            })
            // With an unknown total, progress is 100 * len / (len + 5120), which rises toward 100
            // but never reaches it; 5120 bytes gives 50.
            listeners.forEach { it.onProgress((100 * len).toFloat() / (if (totalLength == 0) len + defaultTotalLength else totalLength.toLong())) }
            val responseBody = response.body() ?: throw NullPointerException()
            val inputStream = responseBody.byteStream()
            // A fresh download, including one where the server ignored the range, truncates the
            // temp file; a resumed one appends to it.
            dSink = Okio.buffer(if (len == 0L) Okio.sink(f) else Okio.appendingSink(f))
            val buffer = ByteArray(bufferSize)
            while (true) {
                val c = inputStream.read(buffer)
                if (c == -1) {
                    break
                }
                dSink.write(buffer, 0, c)
                len += c.toLong()
                listeners.forEach { it.onProgress((100 * len).toFloat() / (if (totalLength == 0) len + defaultTotalLength else totalLength.toLong())) }
                // Checked after each chunk is written and counted, so an aborted file keeps all
                // received data for resuming.
                if (aborted) {
                    val e = if (removed) RemovedException("download file was removed") else AbortException("download was aborted by user")
                    listeners.forEach { it.onError(e) }
                    try {
                        inputStream.close()
                        dSink.flush()
                        dSink.close()
                        if (removed) {
                            FileUtil.deleteFile(f)
                        }
                    } catch (ioe: Throwable) {
                        Logger.warn(TAG, ioe)
                    }

                    return
                }
            }
            inputStream.close()
            dSink.flush()
            dSink.close()
            // Copied before the temp file is deleted, so listeners hear onDone only once the
            // destination exists.
            FileUtil.copyFile(f, dest)
            FileUtil.deleteFile(f)
            listeners.forEach { it.onDone() }
        } catch (e: IOException) {
            listeners.forEach { it.onError(e) }
            FileUtil.closeQuietly(dSink)
            FileUtil.closeQuietly(response)
        } finally {
            reset()
        }
    }

    private fun reset() {
        aborted = false
        removed = false
        running = false
    }

    /**
     * Callbacks run synchronously on the thread executing start().
     */
    internal interface DownloadListener {
        /**
         * 下载开始回调
         */
        fun onStart()

        /**
         * 下载进度变化回调
         *
         * @param progress 下载进度 [0, 100]
         */
        fun onProgress(progress: Float)

        /**
         * 下载完成回调
         */
        fun onDone()

        /**
         * 下载错误回调
         */
        fun onError(e: Throwable)
    }

    internal class AbortException(reason: String) : RuntimeException(reason)
    internal class RemovedException(reason: String) : RuntimeException(reason)

    companion object DownloaderCompanion {

        fun toTempPath(path: String): String {
            return path + ".tmp"
        }

        private val TAG = "FlashGet"

        /**
         * Bytes read per loop pass; progress and the abort flag are checked once per chunk.
         */
        private val bufferSize = 16 * 1024
        private val defaultTotalLength = 5 * 1024.toLong()
        private val contentLengthHeader = "Content-Length"
        /**
         * One OkHttpClient for every Downloader, so all downloads share its connection pool and
         * dispatcher.
         */
        private val client: OkHttpClient = OkHttpClient()

    }

}
