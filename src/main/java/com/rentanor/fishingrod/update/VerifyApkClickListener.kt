/*
 * Shared click handler that tries to install UpdateManager2.apkFile for the app's package and
 * deletes the file when installApk returns false.
 */
package com.rentanor.fishingrod.update

import android.view.View
import com.rentanor.fishingrod.report.Sources
import com.rentanor.fishingrod.util.ApkUtil
import com.rentanor.fishingrod.util.FileUtil

object VerifyApkClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!ApkUtil.installApk(UpdateManager2.apkFile.absolutePath, Sources.PackageNames.appPackage)) {
            FileUtil.deleteFile(UpdateManager2.apkFile)
        }
    }
}
