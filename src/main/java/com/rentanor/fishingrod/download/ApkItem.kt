/*
 * Wraps a downloaded APK with its metadata and carries out, according to its InstallConfig, what
 * follows a download. install() reacts to the item's current status: it records statistics, starts
 * installation, or deletes the file. startInstall() does the checks and the install on a
 * background thread, either into VirtualCore or through ApkUtil.installApk. It turns each outcome
 * into a ResultCode, and applyResult maps that code to a new status, a toast and a call to
 * ApkDownloadMgr.instance.onStatusChanged. A waiting result instead parks the item in the shared
 * items map by package name. The running flag is set in startInstall and cleared at the end of
 * applyResult, so repeated calls are dropped while one install is in flight.
 */
package com.rentanor.fishingrod.download

import android.text.TextUtils
import android.widget.Toast
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.download2.ApkDownloadMgr
import com.rentanor.fishingrod.download2.ApkPathProvider
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.refactor.utils.ApkHelper
import com.rentanor.fishingrod.report.Installation
import com.rentanor.fishingrod.report.StatisticsReporter
import com.rentanor.fishingrod.report.Sources.DownloadStates
import com.rentanor.fishingrod.util.ApkUtil
import com.rentanor.fishingrod.util.FileUtil
import com.rentanor.fishingrod.util.ThreadUtil
import com.lody.virtual.client.core.VirtualCore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

open class ApkItem(id: String, url: String, filePath: String, val config: InstallConfig) : DownloadItem(id, url, filePath) {

    var name = ""
    var description = ""
    var logoUrl = ""
    var packageName = ""
    /**
     * Expected signature digest handed to ApkUtil.verifyApkSignature whenever config.checkSig is
     * set.
     */
    var sigMd5 = ""
    var size = ""
    var downloaded = false

    /**
     * True from startInstall until applyResult finishes; both methods are synchronized on this
     * item, so a second notification during the background check is ignored.
     */
    @Volatile
    private var running = false

    /**
     * No further updates come for this task: it was installed, failed or removed.
     */
    val isFinished: Boolean
        get() = status == DownloadStatus.installed || status == DownloadStatus.error || status == DownloadStatus.removed

    /**
     * Derives the file path from the id through ApkPathProvider, so callers need not pass one.
     */
    constructor(id: String, url: String, config: InstallConfig) :
            this(id, url, ApkPathProvider.getApkPath(id), config)

    /**
     * Status none does nothing and error only logs. Success records a downloaded statistic and
     * installs if the config asks. Installed records an installed statistic and may delete the
     * package file.
     */
    fun install() {
        // Read once into a local so every branch tests the same value even if another thread
        // changes status meanwhile.
        val status = status
        if (status == DownloadStatus.none) {
            // ignored
        } else if (status == DownloadStatus.success) {
            StatisticsReporter.addRecord(
                    Installation(
                            DownloadStates.virtualAppsKey, id, name, DownloadStates.downloadedKey))
            // PAGE_VA sets this flag, so with it a finished download goes straight to
            // installation.
            if (config.installAfterDownloaded) {
                startInstall()
            }
        } else if (status == DownloadStatus.error) {
            Logger.warn(TAG, " status : error -> " + packageName)
        } else if (status == DownloadStatus.installed) {
            Logger.warn(TAG, " status:  installed")
            StatisticsReporter.addRecord(
                    Installation(DownloadStates.virtualAppsKey, id, name, DownloadStates.installedKey))
            //安装完毕后删除安装包文件
            if (config.deleteAfterInstalled) {
                deleteDownloadedFile()
                showToast(App.instance().getString(R.string.app_download_file_delete))
            }
            //安装结束后启动 App(引导)
            if (config.guideOpenAfterInstalled) {
                if (!config.installToVA) { //真实安装
                }
            }
        }
    }

    @Synchronized
    fun startInstall() {
        if (running) { //正在验证中, 暂时忽略此次通知
            return
        }
        running = true
        // The signature check and install can be slow, so they run off the caller's thread; each
        // path ends in applyResult.
        ThreadUtil.runInBackground(
                Runnable {
                    // 要安装到 VA
                    if (config.installToVA) {
                        // Signature first, then package check, then install: a bad signature gives
                        // checkFailed and a package mismatch gives exists, and both make
                        // applyResult delete the file.
                        if (config.checkSig
                                && !ApkUtil.verifyApkSignature(filePath, sigMd5)) {
                            applyResult(ResultCode.values.checkFailed)
                        } else if (!ApkUtil.isApkPackage(packageName, File(filePath))) {
                            applyResult(ResultCode.values.exists)
                        } else {
                            // A null or unsuccessful result does not settle it: if VirtualCore
                            // already reports the package installed, the item still counts as
                            // success.
                            val result = VirtualCore.get().installPackage(filePath, ApkHelper.installFlags)
                            if (result != null && result.isSuccess) {
                                applyResult(ResultCode.values.success)
                            } else if (VirtualCore.get().isAppInstalled(packageName)) {
                                applyResult(ResultCode.values.success)
                            } else {
                                applyResult(ResultCode.values.exists)
                            }
                        }
                    } else {
                        showToast(App.instance().getString(R.string.app_download_check_md5))
                        // Without VA the outcome comes from computeStatusOfItem, which runs on
                        // this background thread as well.
                        applyResult(computeStatusOfItem())
                    }
                })
    }

    /**
     * With checkSig set, a failed verification returns checkFailed without installing. Otherwise
     * installApk returning true gives waiting and false gives exists.
     */
    private fun computeStatusOfItem(): Int {
        return if (config.checkSig) {
            if (ApkUtil.verifyApkSignature(filePath, sigMd5)) {
                if (ApkUtil.installApk(filePath, packageName)) ResultCode.values.waiting else ResultCode.values.exists
            } else ResultCode.values.checkFailed
        } else {
            if (ApkUtil.installApk(filePath, packageName)) ResultCode.values.waiting else ResultCode.values.exists
        }
    }

    /**
     * Maps a ResultCode to state: success marks installed, waiting parks the item, exists and
     * checkFailed delete the file and mark error with different toasts. Any other value only
     * clears running.
     */
    @Synchronized
    private fun applyResult(result: Int) {
        if (result == ResultCode.values.success) {
            status = DownloadStatus.installed
            ApkDownloadMgr.instance.onStatusChanged(this)
        } else if (result == ResultCode.values.waiting) {
            // Keyed by package name, so a later item for the same package replaces an earlier one;
            // status is left unchanged here.
            items.put(packageName, this)
            Logger.debug(TAG, "add listener for $packageName")
        } else if (result == ResultCode.values.exists) {
            // The file is deleted before the status becomes error, so a failed item leaves no
            // package behind.
            deleteDownloadedFile()
            status = DownloadStatus.error

            ApkDownloadMgr.instance.onStatusChanged(this)
            showToast(App.instance().getString(R.string.app_download_file_exist))
        } else if (result == ResultCode.values.checkFailed) {
            deleteDownloadedFile()
            status = DownloadStatus.error

            ApkDownloadMgr.instance.onStatusChanged(this)
            showToast(App.instance().getString(R.string.app_download_check_md5_failed))
        }
        // Cleared last, after status and notifications, so a new startInstall can only begin once
        // this result is fully applied.
        running = false
    }

    fun deleteDownloadedFile() {
        if (TextUtils.isEmpty(filePath)) {
            return
        }
        FileUtil.deleteFile(File(filePath))
    }

    /**
     * Posts to the main thread because callers include the background install runnable; empty
     * messages are dropped.
     */
    private fun showToast(msg: String) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        ThreadUtil.runOnMainThread {
            Toast.makeText(App.instance(), msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun toString(): String {
        return "ApkItem{" +
                "name='" + name + '\'' +
                ", desc='" + description + '\'' +
                ", logoUrl='" + logoUrl + '\'' +
                ", packageName='" + packageName + '\'' +
                ", sigMd5='" + sigMd5 + '\'' +
                ", size='" + size + '\'' +
                ", downloaded=" + downloaded +
                ", config=" + config +
                '}'
    }

    /**
     * Codes passed from the install steps to applyResult: success 1, waiting 0, exists -1,
     * checkFailed -2.
     */
    private interface ResultCode {

        companion object values {

            val success = 1
            val waiting = 0
            val exists = -1
            val checkFailed = -2
        }
    }

    /**
     * Shared by all ApkItem instances; items is a concurrent map because background install
     * threads write to it.
     */
    companion object ApkItemCompanion {

        /**
         * 需要等待安装的任务, <App package name, ApkItem>
         */
        val items: ConcurrentMap<String, ApkItem> = ConcurrentHashMap()

        private val TAG = "ApkItem"
    }
}
