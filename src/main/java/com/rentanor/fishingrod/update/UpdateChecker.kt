/*
 * Runs an update check that the user starts, for one activity. When the device is connected, it
 * shows a loading dialog, asks UpdateManager2 for update info and, on a usable result, builds an
 * UpdateDialog. The dialog's right button installs the cached APK when that file is recent enough;
 * otherwise it deletes the file and opens a DownloadDialog. UpdateManager2.isUpdating, shared with
 * UpdateManager and DownloadStateListener, marks a running download.
 */
package com.rentanor.fishingrod.update

import android.view.View
import android.widget.Toast
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dialog.DownloadDialog
import com.rentanor.fishingrod.dialog.LoadingDialog
import com.rentanor.fishingrod.report.Sources
import com.rentanor.fishingrod.util.ApkUtil
import com.rentanor.fishingrod.util.FileUtil
import com.rentanor.fishingrod.util.NetworkStatus

class UpdateChecker(private val activity: BaseActivity) {
    /**
     * Created on first use, so an activity that never checks builds no loading dialog.
     */
    private val dlLoading by lazy { LoadingDialog(activity) }

    fun checkUpdate() {
        if (!NetworkStatus.isConnected()) {
            Toast.makeText(App.instance(), R.string.network_disconnect, Toast.LENGTH_SHORT).show()
        } else {
            if (!activity.isDead()) {
                dlLoading.setMessage(activity.getString(R.string.update_checking))
                dlLoading.show()
                UpdateManager2.checkUpdate(object : UpdateCallback {
                    override fun onResult(success: Boolean, result: UpdateInfo) {
                        // The callback can arrive after the activity has ended, so the dialog is
                        // touched only while isDead() is false; otherwise the result is dropped.
                        if (!activity.isDead()) {
                            dlLoading.dismiss()
                            if (success) {
                                // A successful result with versionCode 5 or below is reported as
                                // no update, while 6 or above opens the dialog.
                                if (result.versionCode <= 5) {
                                    Toast.makeText(App.instance(), R.string.update_no_result, Toast.LENGTH_SHORT).show()
                                } else {
                                    showUpdateInfo(result)
                                }
                            } else {
                                Toast.makeText(App.instance(), R.string.network_error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
            }
        }
    }

    private fun showUpdateInfo(info: UpdateInfo) {
        val updateDlg = UpdateDialog(activity)
        updateDlg.setTitle(activity.getString(R.string.update_dialog_title))
        updateDlg.setVersion(activity.getString(R.string.update_new_version, info.versionName))
        updateDlg.setMessage(info.description)
        updateDlg.setLeftButton(View.VISIBLE, activity.getString(R.string.update_next_time), null)

        // If the cached APK already reaches the offered version (cached 12, offered 12), it is
        // installed directly and nothing is downloaded.
        if (info.versionCode <= ApkUtil.getApkVersionCode(UpdateManager2.apkFile)) {
            updateDlg.setRightButton(View.VISIBLE, activity.getString(R.string.update_now_with_apk),
                    InstallApkClickListener)
        } else {
            // Delete old apk if any.
            FileUtil.deleteFile(UpdateManager2.apkFile)
            updateDlg.setRightButton(View.VISIBLE, activity.getString(R.string.update_now), object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Stops a background download started by UpdateManager first, because both
                    // downloads write to the same apkFile path.
                    if (UpdateManager2.isUpdating) {
                        UpdateManager.instance.abortDownload()
                    }
                    val dialog = DownloadDialog(activity, info.downloadUrl, Sources.PackageNames.appPackage,
                            UpdateManager2.apkFile.absolutePath, true, DownloadStateListener())
                    UpdateManager2.isUpdating = true
                    dialog.show()
                }
            })
        }
        updateDlg.show()
    }
}
