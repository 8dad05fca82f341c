/*
 * Stand-in for the app-virtualisation engine's VirtualCore (com.lody.virtual), which is not
 * served. It does the plain bookkeeping of a virtual space: installing reads the apk's package
 * name with PackageManager.getPackageArchiveInfo and keeps a copy of the apk in the app's private
 * files, which are also the record of installed apps. Apps are not
 * really run in a sandbox: the launch intent starts the package's launcher activity.
 */
package com.lody.virtual.client.core

import android.content.Context
import android.content.Intent
import com.lody.virtual.remote.InstallResult
import com.lody.virtual.remote.InstalledAppInfo
import com.rentanor.fishingrod.App
import java.io.File

class VirtualCore private constructor(private val context: Context) {

    /** Installed apps by package name, in install order. */
    private val installed = LinkedHashMap<String, InstalledAppInfo>()

    /** Where the apk copies of installed apps are kept. */
    private val appsDir = File(context.filesDir, "virtual_space")

    init {
        // The apk copies, named <package>.apk, are the record, so installs outlive the process.
        appsDir.listFiles()?.forEach {
            val pkg = it.name.removeSuffix(".apk")
            installed[pkg] = InstalledAppInfo(pkg, it.absolutePath)
        }
    }

    /**
     * Installs the apk at [apkPath] into the virtual space. [flags] are the caller's install
     * options; an apk already installed is replaced. Fails when the apk can't be read.
     */
    @Synchronized
    fun installPackage(apkPath: String, flags: Int): InstallResult {
        val apk = File(apkPath)
        if (!apk.isFile) {
            return InstallResult(false)
        }
        val info = context.packageManager.getPackageArchiveInfo(apkPath, 0)
        val pkg = info?.packageName
        if (pkg.isNullOrEmpty()) {
            return InstallResult(false)
        }
        return try {
            appsDir.mkdirs()
            val copy = File(appsDir, "$pkg.apk")
            if (apk.canonicalPath != copy.canonicalPath) {
                apk.copyTo(copy, overwrite = true)
            }
            installed[pkg] = InstalledAppInfo(pkg, copy.absolutePath)
            InstallResult(true)
        } catch (e: Exception) {
            InstallResult(false)
        }
    }

    @Synchronized
    fun isAppInstalled(packageName: String): Boolean {
        return installed.containsKey(packageName)
    }

    /**
     * Removes [packageName] and its apk copy from the virtual space; false when it was not
     * installed.
     */
    @Synchronized
    fun uninstallPackage(packageName: String): Boolean {
        val app = installed.remove(packageName) ?: return false
        File(app.apkPath).delete()
        return true
    }

    /** The installed apps, in install order; [flags] select no subset here. */
    @Synchronized
    fun getInstalledApps(flags: Int): List<InstalledAppInfo> {
        return ArrayList(installed.values)
    }

    /**
     * An intent that launches [packageName] for virtual user [userId] (the space has one user),
     * or null when the package is not installed in the space.
     */
    fun getLaunchIntent(packageName: String, userId: Int): Intent? {
        if (!isAppInstalled(packageName)) {
            return null
        }
        val launch = context.packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName)
        return launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    companion object {
        private val instance by lazy { VirtualCore(App.instance()) }

        @JvmStatic
        fun get(): VirtualCore = instance
    }
}
