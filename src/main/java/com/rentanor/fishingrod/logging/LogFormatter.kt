/*
 * Builds one tab-separated line per log entry from the level label, a millisecond timestamp with
 * zone offset, process id, thread id, tag and message, and puts the throwable's stack trace after
 * a platform line separator.
 */
package com.rentanor.fishingrod.logging

import android.util.Log
import java.text.SimpleDateFormat

object LogFormatter {

    val sep: String by lazy { System.getProperty("line.separator") }

    // One per call: SimpleDateFormat is not safe to share between threads.
    val formatter: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")

    fun format(level: LogLevel, tag: String?, message: String?, thr: Throwable?): String {

        // A null or blank tag or message gives an empty string, which LogWriter still appends as
        // an empty line.
        if (tag.isNullOrBlank() || message.isNullOrBlank()) {
            return ""
        }

        val buffer = StringBuffer()

        // 组装基础信息
        buffer.append(
            listOf(
                level.label(),
                formatter.format(System.currentTimeMillis()),
                android.os.Process.myPid(),
                android.os.Process.myTid(),
                tag,
                message
            ).joinToString("\t")
        )

    // 异常追加到下一行
        if (thr != null) {
            buffer.append(sep)
            buffer.append(Log.getStackTraceString(thr))
        }

        return buffer.toString()
    }

}
