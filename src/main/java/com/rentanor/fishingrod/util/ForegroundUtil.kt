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
        val foregroundProcess = getForegroundProcessName();
        return current != null && foregroundProcess != null && foregroundProcess.startsWith(current);

    }

    private fun getForegroundProcessName() : String? {
        val am =
            App.instance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager;
        // From Android 5.0 on getRunningTasks lists only the app's own tasks, even in the
        // background: the app's foreground process, named after its package, stands for it.
        val foregroundProcesses = am.runningAppProcesses?.filter { it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND };
        var processName : String? = null;
        if (foregroundProcesses != null && foregroundProcesses.size > 0) {
            processName = foregroundProcesses[0].processName;
        }
        return processName;
    }
}
