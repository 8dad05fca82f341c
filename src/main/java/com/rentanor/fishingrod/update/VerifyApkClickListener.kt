package com.rentanor.fishingrod.update

import android.view.View
import com.rentanor.fishingrod.AppConfig
import com.rentanor.fishingrod.util.ApkUtil
import com.rentanor.fishingrod.util.FileUtil

/**
 * Deletes the apk when installApk returns false, so the next check downloads it again.
 */
object VerifyApkClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!ApkUtil.instance.installApk(Update.UPDATE_APK_ABS_PATH.absolutePath, AppConfig.authority)) {
            FileUtil.deleteFile(Update.UPDATE_APK_ABS_PATH)
        }
    }
}
