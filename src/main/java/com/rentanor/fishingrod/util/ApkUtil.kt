/*
 * Inspects APK archives on disk through the package manager and starts their installation. Each
 * check reads the archive with getPackageArchiveInfo to get its version code, to see whether its
 * package name matches, or to see whether the MD5 of its first signing certificate is on a
 * semicolon-separated allow list. installApk checks the package name itself before firing a view
 * intent, and getFileExtension serves only the signature check.
 */
package com.rentanor.fishingrod.util

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.text.TextUtils
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.logging.Logger
import java.io.File

object ApkUtil {

    private val tag = "ApkUtil";
    fun getApkVersionCode(apk: File?): Int {
        // -1 is returned for a null file, for an archive the package manager cannot parse, or for
        // a RuntimeException while reading it.
        var versionCode = -1;
        if (apk == null )
        {
            return versionCode;
        }
        try {
            val info = App.instance().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES);
            versionCode = info?.versionCode ?: versionCode;
        }
        catch (t: RuntimeException) {

        }



        return versionCode;
    }


    fun installApk(filePath: String, packageName: String) : Boolean {
        var success = false;

        Logger.debug("installPackage", filePath);
        // filePath cannot be null here, so this only rejects an empty string.
        if (filePath.isNullOrEmpty()) {
            return success;
        }

        val file = File(filePath);
        if (file.exists() && file.isFile) {
            val context = App.instance();

            val info = context.packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
            //检查包名
            if (info != null && packageName.equals(info.packageName)) {
                // Reached only when the archive parsed and its package name matches exactly, case
                // included; NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                val intent = Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
                App.instance().startActivity(intent);
                // true means the installer intent was started, not that the install finished.
                success = true;

            } else {
                // Files that do not exist or are not regular files return false without reaching
                // this log; an unparsable archive logs null as the actual name.
                Logger.error(tag, "installPackage ${packageName}, but actual is ${info?.packageName}")
            }
        }
        return success;
    }


    fun isApkPackage(packageName: String, apk: File?): Boolean {
        var found = false;
        try {
            apk?.let {
                val info = App.instance().getPackageManager().getPackageArchiveInfo(it.absolutePath, PackageManager.GET_ACTIVITIES);
                // Unlike installApk, the name comparison here ignores case, and an empty package
                // name never matches.
                if (info != null && !TextUtils.isEmpty(info.packageName)
                    && info.packageName.equals(packageName, ignoreCase = true)
                ) {
                    found = true
                }
            }

        } catch (t: Throwable) {
            // Any failure is logged and yields false.
            Logger.warn(tag, t);
        }
        return found;
    }

    /**
     * 校验APK支持的MD5，支持分号
     */
    fun verifyApkSignature(pkgPath: String, allowedMd5s: String): Boolean {
        // Each condition below must hold in turn, and the first that fails leaves this false: a
        // non-empty path, an apk extension in any case, an existing regular file, a package
        // manager, and a non-empty allow list.
        var authorized = false;
        if (!TextUtils.isEmpty(pkgPath)) {
            //检查是否apk后缀
            if (getFileExtension(pkgPath).equals("apk", true)) {
                //检查文件是否存在
                val target = File(pkgPath);
                if (target.isFile && target.exists()) {
                    //检查包管理器句柄是否有效
                    val pm = App.instance().getPackageManager();
                    if (pm != null) {
                        //检查App允许的MD5是否非空
                        if (!TextUtils.isEmpty(allowedMd5s)) {
                            val info = App.instance().getPackageManager()
                                .getPackageArchiveInfo(pkgPath, PackageManager.GET_SIGNATURES);
                            var cert: Signature? = null;
                            info?.signatures?.let {
                                // Only the first certificate is hashed; an archive with no
                                // signatures leaves cert null.
                                cert = if (!it.isEmpty()) it[0] else null;
                            }

                            var targetMd5 = "";
                            cert?.let {
                                targetMd5 = CryptoUtil.md5Bytes(it.toByteArray());
                            }


                            // With no certificate the hash stays empty and nothing can match, so
                            // an empty entry from a list like "a;;b" never authorizes.
                            if (!TextUtils.isEmpty(targetMd5)) {
                                for (single: String in allowedMd5s.split(";")) {
                                    // Entries are compared ignoring case, e.g. the allowed list
                                    // "AB12;cd34" accepts a hash "CD34".
                                    if (single.equals(targetMd5, ignoreCase = true)) {
                                        authorized = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return authorized;
    }

    private fun getFileExtension(filePath: String): String {
        if (!TextUtils.isEmpty(filePath)) {
            val dotIndex = filePath.lastIndexOf(".");
            // dotIndex > 0 rejects a dot at position 0, so ".apk" gives "" while "/sdcard/app.apk"
            // gives "apk".
            if (dotIndex > 0) {
                return filePath.substring(dotIndex + 1);
            }
        }
        return "";
    }
}
