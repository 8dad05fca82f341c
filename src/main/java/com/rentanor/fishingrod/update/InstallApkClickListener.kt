package com.rentanor.fishingrod.update

import android.view.View
import com.rentanor.fishingrod.AppConfig
import com.rentanor.fishingrod.util.ApkUtil

/**
 * Unlike VerifyApkClickListener, keeps the file when installApk fails.
 */
object InstallApkClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ApkUtil.instance.installApk(Update.UPDATE_APK_ABS_PATH.absolutePath, AppConfig.authority)
    }
}
