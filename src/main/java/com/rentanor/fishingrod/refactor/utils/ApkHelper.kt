package com.rentanor.fishingrod.refactor.utils

import android.text.TextUtils
import com.rentanor.fishingrod.download.ApkItem
import com.lody.virtual.client.core.VirtualCore

/**
 * Installs apks into the virtual space and tells which download tasks the launcher follows.
 */
object ApkHelper {

    /** Install flags passed to VirtualCore. */
    const val installFlags = 72

    /** The virtual space has a single user, the one apps are launched as. */
    const val defaultUserId = 0

    /**
     * Installs the apk at [path] into the virtual space. True when it installed, or when
     * [packageName] is already there.
     */
    fun installApk(path: String?, packageName: String): Boolean {
        if (TextUtils.isEmpty(path)) {
            return false
        }
        val result = VirtualCore.get().installPackage(path!!, installFlags)
        return result.isSuccess || VirtualCore.get().isAppInstalled(packageName)
    }

    /**
     * Whether [apk] is a task of the launcher, i.e. one that installs into the virtual space.
     */
    fun canInstall(apk: ApkItem): Boolean {
        return apk.config.installToVA
    }
}
