/*
 * Runs update handling in the background. checkUpdate asks UpdateManager2 for info, keeps the
 * latest result and calls itself again three days later. A newer version that is not ignored is
 * downloaded only on Wi-Fi and only when no download is running. When the APK is ready, a
 * foreground app receives a local broadcast and a background app gets a rate-limited install
 * notification. showUpdateDialog later turns the kept result into a prompt. UpdateChecker shares
 * isUpdating and apkFile with this class and may call abortDownload.
 */
package com.rentanor.fishingrod.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.NotificationIds
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.download.DownloadItem
import com.rentanor.fishingrod.download.Downloader
import com.rentanor.fishingrod.report.Sources
import com.rentanor.fishingrod.util.ApkUtil
import com.rentanor.fishingrod.util.FileUtil
import com.rentanor.fishingrod.util.ForegroundUtil
import com.rentanor.fishingrod.util.NetworkStatus
import com.rentanor.fishingrod.util.PreferenceUtil
import com.rentanor.fishingrod.util.ThreadUtil
import com.rentanor.fishingrod.util.TimeUtil
import java.util.Date
import java.util.concurrent.TimeUnit

class UpdateManager {

    companion object {
        val instance = UpdateManager()
    }

    /**
     * Latest result from checkUpdate, kept even when the check failed; it stays null until the
     * first result arrives, and while it is null showUpdateDialog does nothing.
     */
    private var updateInfo: UpdateInfo? = null
    private var downloader: Downloader? = null

    fun checkUpdate() {
        UpdateManager2.checkUpdate(object : UpdateCallback {
            override fun onResult(success: Boolean, result: UpdateInfo) {
                updateInfo = result
                if (success && result.versionCode > 5) {
                    if (!UpdateManager2.isUpdating) {
                        val versionCode = PreferenceUtil
                                .getInt(UpdatePrefs
                                        .ignoreVersionKey, 0, UpdatePrefs.updateKey)
                        // A version stored by NextTimeClickListener is never downloaded
                        // automatically. The default 0 cannot match here, because the check above
                        // already rejects versionCode 5 or below.
                        if (versionCode != result.versionCode) {
                            if (NetworkStatus.isWifi()) {
                                scheduleDownload(result)
                            }
                        }
                    }
                }
                // Check every 3 days
                ThreadUtil.runOnMainThreadDelayed(Runnable { checkUpdate() }, TimeUnit.DAYS.toMillis(3))
            }
        })
    }

    private fun scheduleDownload(info: UpdateInfo) = ThreadUtil.runInBackground {
        // If the cached APK already has the offered version or a newer one (cached 8, offered 8),
        // no download is made and the install notice goes ahead.
        if (info.versionCode <= ApkUtil.getApkVersionCode(UpdateManager2.apkFile)) {
            showInstallNotification(info)
        } else {
            // Delete old apk, if any.
            FileUtil.deleteFile(UpdateManager2.apkFile)

            downloader = Downloader(DownloadItem(id = "update", url = info.downloadUrl,
                    filePath = UpdateManager2.apkFile.absolutePath))
            downloader?.addListener(object : Downloader.DownloadListener {
                override fun onStart() {}

                override fun onProgress(progress: Float) {}

                // Both end paths clear isUpdating, so a later check or UpdateChecker can start a
                // new download.
                override fun onDone() {
                    UpdateManager2.isUpdating = false
                    showInstallNotification(info)
                }

                override fun onError(error: Throwable) {
                    UpdateManager2.isUpdating = false
                }
            })
            // Set before start(), so a check that arrives meanwhile sees a download in progress.
            UpdateManager2.isUpdating = true
            downloader?.start()
        }
    }

    fun abortDownload() {
        downloader?.abort()
    }

    /**
     * Deletes the APK when its version is ignored or ApkUtil does not accept it as this app's
     * package. Otherwise a foreground app gets a local broadcast. A background app gets a
     * notification only when TimeUtil.daysSince reports at least 1 since the last one, and only
     * between 08:00 and 21:59.
     */
    private fun showInstallNotification(info: UpdateInfo) {
        val versionCode = PreferenceUtil
                .getInt(UpdatePrefs
                        .ignoreVersionKey, 0, UpdatePrefs.updateKey)
        if (versionCode == info.versionCode
                || !ApkUtil.isApkPackage(Sources.PackageNames.appPackage, UpdateManager2.apkFile)) {
            FileUtil.deleteFile(UpdateManager2.apkFile)
        } else {
            if (ForegroundUtil.isAppInForeground()) {
                LocalBroadcastManager.getInstance(App.instance()).sendBroadcast(Intent(UpdateManager2.action))
            } else {
                val lastNotify = PreferenceUtil
                        .getLong(UpdatePrefs.lastNotifyKey, 0, UpdatePrefs.updateKey)
                if (TimeUtil.daysSince(lastNotify) >= 1) {
                    val currentTime = System.currentTimeMillis()
                    val date = Date(currentTime)
                    // Hours 8 to 21 pass, so 21:30 posts but 22:05 or 07:59 does not; a skipped
                    // notice waits until this method runs again.
                    if (date.hours < 22 && date.hours > 7) {
                        // Saved only when a notification is actually posted, so a skip at night
                        // does not use up the day.
                        PreferenceUtil.putLong(UpdatePrefs.lastNotifyKey, currentTime, UpdatePrefs.updateKey)
                        val installIntent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setDataAndType(Uri.fromFile(UpdateManager2.apkFile),
                                        "application/vnd.android.package-archive")
                        val builder = NotificationCompat.Builder(App.instance())
                                .setAutoCancel(true)
                                .setContentTitle(App.instance().getString(R.string.update_notify_title))
                                .setContentText(App.instance().getString(R.string.update_notify_desc))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentIntent(PendingIntent.getActivity(App.instance(), 0, installIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT))
                        val notificationManager = App.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(NotificationIds.updateId, builder.getNotification())
                    }
                }
            }
        }
    }

    fun showUpdateDialog(activity: BaseActivity) {
        val notificationManager = App.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes any pending install notification before prompting.
        notificationManager.cancel(NotificationIds.updateId)

        val update = updateInfo ?: return
        val versionCode = PreferenceUtil
                .getInt(UpdatePrefs
                        .ignoreVersionKey, 0, UpdatePrefs.updateKey)
        // The prompt can only install the cached APK, so the dialog is skipped and the file
        // deleted when the version is ignored or the cached APK's version is 5 or below.
        if (update.versionCode == versionCode
                || 5 >= ApkUtil.getApkVersionCode(UpdateManager2.apkFile)) {
            FileUtil.deleteFile(UpdateManager2.apkFile)
        } else {
            val updateDlg = UpdateDialog(activity)
            updateDlg.setTitle(activity.getString(R.string.update_dialog_title))
            updateDlg.setVersion(activity.getString(R.string.update_new_version, update.versionName))
            updateDlg.setMessage(update.description)
            // For mustUpdate the Next time button is hidden, which also hides the divider, and
            // DialogDismissListener finishes the activity once the dialog closes.
            if (update.mustUpdate) {
                updateDlg.setLeftButton(View.GONE, activity.getString(R.string.update_next_time),
                        NextTimeClickListener(update))
            } else {
                updateDlg.setLeftButton(View.VISIBLE, activity.getString(R.string.update_next_time),
                        NextTimeClickListener(update))
            }
            updateDlg.setRightButton(View.VISIBLE, activity.getString(R.string.update_now_with_apk),
                    VerifyApkClickListener)
            updateDlg.setOnDismissListener(DialogDismissListener(update, activity))
            if (!activity.isDead()) {
                updateDlg.show()
            }
        }
    }
}
