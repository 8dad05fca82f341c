package com.rentanor.fishingrod.logging

import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LogWriter {

    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    fun appendLine(path: String, str: String) {
        // One worker thread runs every append, so lines from concurrent callers are written whole
        // and in the order they were submitted.
        executor.execute {
            try {
                PrintWriter(BufferedWriter(FileWriter(prepareFile(path), true))).use {
                    it.println(str)
                    it.flush()
                }
            } catch (e: Throwable) {
                // A null file from prepareFile also ends up here, because FileWriter rejects a
                // null file. Logcat only: an error line through Logger would come back to this file.
                Log.e("Lang", "ignored exception", e)
            }
        }
    }

    /**
     * Returns null for a blank path or an unwritable file. A missing file is created, which throws
     * if its directory does not exist.
     */
    fun prepareFile(path: String): File? {
        if (path.isNotBlank()) {
            val file = File(path)
            if (!file.exists()) {
                file.createNewFile()
            }
            return if (file.canWrite()) file else null
        }
        return null
    }

}
