package com.rentanor.fishingrod.util

import android.app.ActivityManager
import android.content.Context
import com.rentanor.fishingrod.App

object ForegroundUtil {
    /**
     * 是否在前台
     */
    fun isAppInForeground(): Boolean {
        val current = App.instance().getPackageName()
        val topClassName = getTopActivityClass();
        return current != null && topClassName != null && topClassName.startsWith(current);

    }

    private fun getTopActivityClass() : String? {
        val am =
            App.instance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager;
        val topInfos = am.getRunningTasks(1);
        var className : String? = null;
        if (topInfos != null && topInfos.size > 0) {
            className = topInfos[0].topActivity.className;
        }
        return className;
    }
}
