/*
 * Shared click handler that asks ApkUtil to install UpdateManager2.apkFile under the app's package
 * name.
 */
package com.rentanor.fishingrod.update

import android.view.View
import com.rentanor.fishingrod.report.Sources
import com.rentanor.fishingrod.util.ApkUtil

object InstallApkClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ApkUtil.installApk(UpdateManager2.apkFile.absolutePath, Sources.PackageNames.appPackage)
    }
}
