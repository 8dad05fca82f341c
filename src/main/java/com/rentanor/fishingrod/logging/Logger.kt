/*
 * Sends each log call to logcat and, unless LevelFilter flags its level, to a file. Every public
 * method funnels into dispatch, which prefixes the caller's method name and line, writes to
 * logcat, then hands a LogFormatter line to LogWriter's background thread. The enabled flag gates
 * both outputs.
 */
package com.rentanor.fishingrod.logging

import android.util.Log

object Logger {

    private var enabled = true

    private fun dispatch(
        level: LogLevel,
        tag: String,
        msg: String,
        thr: Throwable?
    ) {
        if (enabled) {
            val info = withCaller(msg)

            logToLogcat(level, tag, info, thr)

            writeToFile(level, tag, info, thr)
        }
    }


    private fun withCaller(msg: String): String {
        val elements = Thread.currentThread().stackTrace
        val buffer = StringBuffer()
        if (elements.size >= 6) {
            buffer.append("[" + elements[5].methodName + ":" + elements[5].lineNumber + "]")
        }
        buffer.append(msg)
        return buffer.toString()
    }

    private fun logToLogcat(
        level: LogLevel,
        tag: String,
        msg: String,
        thr: Throwable?
    ) = when (level) {
        // This when is an expression, so every LogLevel value needs a branch.
        LogLevel.DEBUG -> Log.d(tag, msg, thr)
        LogLevel.INFO -> Log.i(tag, msg, thr)
        LogLevel.ERROR -> Log.e(tag, msg, thr)
        LogLevel.WARN -> Log.w(tag, msg, thr)
    }

    private fun writeToFile(
        level: LogLevel,
        tag: String,
        msg: String,
        thr: Throwable?
    ) {
        // Writes only when isLoggable returns false, that is, for levels whose priority is not
        // below ERROR's.
        if (!LevelFilter.isLoggable(level)) {
            LogWriter.appendLine(PathGenerator.path, LogFormatter.format(level, tag, msg, thr))
        }
    }

    fun debug(tag : String , vararg msg: Any){
        // Arguments are joined with " , ", so debug("T", 1, "a") logs "1 , a".
        dispatch(LogLevel.DEBUG, tag, msg.joinToString(" , "), null)
    }

    fun info(tag: String, msg: String) {
        dispatch(LogLevel.INFO, tag, msg, null)
    }

    fun warn(tag: String, thr: Throwable) {
        // Once withCaller adds the caller prefix, the empty message is no longer blank, so
        // LogFormatter keeps the line.
        dispatch(LogLevel.WARN, tag, "", thr)
    }

    fun warn(tag: String, msg: String) {
        dispatch(LogLevel.WARN, tag, msg, null)
    }
    fun warn(tag: String, msg: String, thr: Throwable) {
        dispatch(LogLevel.WARN, tag, msg, thr)
    }


    fun error(tag: String, msg: String, thr: Throwable) {
        dispatch(LogLevel.ERROR, tag, msg, thr)
    }
    fun error(tag: String, vararg msg: Any) {
        dispatch(LogLevel.ERROR, tag, msg.joinToString(" , "), null)
    }

}
