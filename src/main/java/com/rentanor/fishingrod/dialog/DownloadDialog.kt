/*
 * Downloads one file while showing a progress bar, and can install it afterwards as an APK. show
 * starts the Downloader on a background thread, and the downloader reports back through the
 * DownloadListener overrides. Each override posts its work to the main thread and does nothing
 * once the activity is dead. Cancelling the dialog stops the downloader. A finished download
 * dismisses the dialog and reports success, while abort and removal errors are reported as a
 * cancel and other errors as a failure.
 */
package com.rentanor.fishingrod.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.download.DownloadItem
import com.rentanor.fishingrod.download.Downloader
import com.rentanor.fishingrod.util.ApkUtil
import com.rentanor.fishingrod.util.FileUtil
import com.rentanor.fishingrod.util.NetworkStatus
import com.rentanor.fishingrod.util.ThreadUtil
import java.io.File

class DownloadDialog(
    private val activity: BaseActivity,
    downloadUrl: String, private val packageName: String,
    private val fileName: String,
    // 下载完成后是否需要安装
    private val installAfterDownload: Boolean,
    private val callback: DownloadCallback?
) : Dialog(activity, R.style.dialog), DialogInterface.OnCancelListener, Downloader.DownloadListener {

    interface DownloadCallback {
        fun onSuccess()
        fun onFailure();
        fun onCancel();
    }

    private val progressBar: ProgressBar
    private val progressDesc: TextView
    private val titleView: TextView
    private val cancelButton: Button

    private val downloader: Downloader

    init {
        setContentView(R.layout.dialog_download)

        this.setCanceledOnTouchOutside(false)


        this.progressBar = findViewById<View>(R.id.downloadprogress) as ProgressBar
        this.progressDesc = findViewById<View>(R.id.progress_desc) as TextView
        this.titleView = findViewById<View>(R.id.tv_title) as TextView
        this.cancelButton = findViewById<View>(R.id.btn_cancel) as Button

        // The button goes through cancel(), so onCancel below runs and stops the downloader.
        this.cancelButton.setOnClickListener { cancel() }
        setOnCancelListener(this)
        // fileName is the download target and is also the path used later for installing or
        // deleting the file.
        this.downloader = Downloader(DownloadItem("whatever", downloadUrl, fileName))
        this.downloader.addListener(this)
    }


    /**
     * Every caller in this class runs this on the main thread. For example, progress 42 sets the
     * bar to 42 and the label to "42%".
     */
    private fun updateProgress(progress: Int) {
        if (activity.isDead()) {
            return
        }
        this.progressBar.progress = progress
        this.progressDesc.text = progress.toString() + "%"
    }

    override fun show() {
        super.show()
        updateProgress(0)
        // With no network, only a toast appears. The dialog stays open at 0% with no download
        // running, so the user must cancel it.
        if (!NetworkStatus.isConnected()) {
            Toast.makeText(App.instance(), R.string.network_disconnect, Toast.LENGTH_SHORT).show()
        } else {
            // start runs off the main thread, and its results come back through the listener
            // overrides below.
            ThreadUtil.runInBackground { downloader.start() }
        }
    }

    override fun onStart() {
        ThreadUtil.runOnMainThread {
            if (activity.isDead()) {
                return@runOnMainThread
            }
            updateProgress(0)
        }

    }

    /**
     * The Float is truncated when converted, so 42.9 shows as 42%.
     */
    override fun onProgress(progress: Float) {
        ThreadUtil.runOnMainThread {
            if (activity.isDead()) {
                return@runOnMainThread
            }
            // 更新progress ui
            updateProgress(progress.toInt())
        }

    }

    override fun onDone() {
        // If the activity is dead, nothing happens at all: the dialog stays, no callback fires and
        // no install is tried.
        ThreadUtil.runOnMainThread {
            if (activity.isDead()) {
                return@runOnMainThread
            }
            dismiss()
            // Success is reported before the install attempt, so it fires even when the install
            // then fails.
            callback?.onSuccess()
            // If installApk returns false, the file is treated as bad: a toast is shown and the
            // file is deleted, provided fileName is not empty.
            if (installAfterDownload && !ApkUtil.installApk(fileName, packageName)) {
                Toast.makeText(App.instance(), R.string.apk_file_error, Toast.LENGTH_SHORT).show()
                if (!TextUtils.isEmpty(fileName)) {
                    FileUtil.deleteFile(File(fileName))
                }
            }

        }

    }

    override fun onError(e: Throwable) {
        ThreadUtil.runOnMainThread {
            if (activity.isDead()) {
                return@runOnMainThread
            }
            dismiss()
            // Abort and removal both count as a cancel, with no toast. Any other error reports a
            // failure and shows a network error toast.
            if (e is Downloader.AbortException) {
                // 取消下载
                callback?.onCancel()
            } else if (e is Downloader.RemovedException) {
                // 下载取消
                callback?.onCancel()
            } else {
                // 下载失败
                callback?.onFailure()
                Toast.makeText(App.instance(), R.string.network_error, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Runs for the cancel button and for back, since both cancel the dialog. It only stops the
     * downloader and does not call the callback itself.
     */
    override fun onCancel(dialog: DialogInterface?) {
        downloader.cancel()
    }
}
