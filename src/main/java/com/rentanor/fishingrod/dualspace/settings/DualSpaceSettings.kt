package com.rentanor.fishingrod.dualspace.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The one system permission the dual space asks for: drawing over other apps, which QQ and WeChat
 * running in the dual space need for their call and chat windows.
 */
object DualSpaceSettings {

    /**
     * Always true below Android 6, where the permission is granted at install.
     */
    fun isEnabled(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    /**
     * Opens the system page where the user grants the permission to this app.
     */
    fun openSettings(activity: Activity) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        }
        activity.startActivity(intent)
    }
}
