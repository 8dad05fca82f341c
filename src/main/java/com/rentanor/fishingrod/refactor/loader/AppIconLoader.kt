package com.rentanor.fishingrod.refactor.loader

import android.content.Context
import com.lody.virtual.remote.InstalledAppInfo

/**
 * Reads what the launcher shows of apps installed in the virtual space from their apks.
 */
object AppIconLoader {

    /**
     * The label of [info] read from its apk; the package name when the apk can't be read.
     */
    fun loadLabel(context: Context, info: InstalledAppInfo): String {
        val pm = context.packageManager
        val appInfo = pm.getPackageArchiveInfo(info.apkPath, 0)?.applicationInfo ?: return info.packageName
        // An archive's resources are only found once the application points at the apk.
        appInfo.sourceDir = info.apkPath
        appInfo.publicSourceDir = info.apkPath
        return appInfo.loadLabel(pm).toString()
    }
}
