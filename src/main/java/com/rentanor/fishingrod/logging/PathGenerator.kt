/*
 * Computes the log file path once, on first access: today's date plus this process's name, under
 * the app's external "logs" directory. Old dated files are pruned at the same time. The value is
 * cached, so a process running past midnight keeps its first day's file.
 */
package com.rentanor.fishingrod.logging

import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.ext.toRegex
import java.io.File
import java.text.SimpleDateFormat

object PathGenerator {

    val path: String by lazy {

        val dir = App.instance().getExternalFilesDir("logs")

        dir.listFiles()
            .filter { it.name.matches("^\\d{4}-\\d{2}-\\d{2}.*".toRegex()) }
            .let {
                // 日志文件超过 5 个时删除最旧的
                if (it.size > 5) {
                    // Strips non-digits and reads the first eight as an int, so yyyy-MM-dd names
                    // sort by date.
                    val comparator = Comparator<File> { o1, o2 ->
                        val date1 =
                            o1.name.replace("\\D".toRegex(), "").substring(0, 8).toInt()
                        val date2 =
                            o2.name.replace("\\D".toRegex(), "").substring(0, 8).toInt()
                        date1.compareTo(date2)
                    }
                    // Deletes the oldest so five remain; with 7 files, the 2 earliest go.
                    it.sortedWith(comparator).take(it.size - 5).forEach {
                        it.delete()
                    }
                }
            }

        val cmdLine = File("/proc/self/cmdline").readLines()
        val processName =
            if (cmdLine.size > 0) {
                // Keeps the text after the last ':' or '.', then drops non-word characters, so
                // "a.b:remote" becomes "remote".
                cmdLine[0].trim().replace("^.*[:.]".toRegex(), "").replace("[\\W]*".toRegex(), "")
            } else {
                "ane"
            }

        val filename = SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()) +
                "-" + processName + ".log"

        File(dir, filename).absolutePath
    }

}
