/*
 * Catches uncaught exceptions, turns the exception chain into a text report with most digits
 * masked, saves it in the app's external "crash" directory and ends the process. On a later run,
 * reportPendingCrash reads the saved report and posts it as a form to the error-log URL, but only
 * when the network is connected, the daily limit allows it and the text differs from the last
 * uploaded copy. After a successful post the report file is renamed to the reported-flag file, and
 * a per-day counter and timestamp in preferences are updated. canReportCrash reads that counter
 * and timestamp to allow at most ten uploads per day. The class is a lazily created singleton
 * reached through instance.
 */
package com.rentanor.fishingrod.crash

import android.os.Build
import android.text.TextUtils

import okhttp3.FormBody
import okhttp3.Request

import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.report.ServerRequester
import com.rentanor.fishingrod.report.ServerUrls
import com.rentanor.fishingrod.util.CryptoUtil
import com.rentanor.fishingrod.util.DeviceUtil
import com.rentanor.fishingrod.util.FileUtil
import com.rentanor.fishingrod.util.NetworkStatus
import com.rentanor.fishingrod.util.PreferenceUtil
import com.rentanor.fishingrod.util.TimeUtil

import java.io.File

class CrashReportExceptionHandler private constructor() : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Logger.error(TAG, "Crash Log BEGIN")
        Logger.error(TAG, throwable.message.orEmpty(), throwable)
        Logger.error(TAG, "Crash Log END")
        // Stored as "versionCode===appInfo===log"
        writeCrashLog("5===none360===" + buildCrashLog(throwable))
        // The report must already be on disk at this point, because exit ends the process and
        // nothing after it runs.
        System.exit(1)
    }

    /**
     * The reported-flag file holds the last uploaded report, so comparing the two stops the same
     * crash from being sent twice. An empty or already-sent report is deleted. When offline or
     * over the limit, nothing changes and the file waits for a later call.
     */
    fun reportPendingCrash() {
        if (NetworkStatus.isConnected() && canReportCrash()) {
            val file = File(getCrashDir(), REPORT_FILE_NAME)
            val currentReport = FileUtil.readFileText(file)
            val reportedContent = FileUtil.readFileText(File(getCrashDir(), REPORTED_FLAG_NAME))

            if (!TextUtils.isEmpty(currentReport) && !TextUtils.equals(currentReport, reportedContent)) {
                uploadReport(currentReport)
            } else {
                FileUtil.deleteFile(file)
            }
        }
    }

    private fun uploadReport(content: String) {
        if (!TextUtils.isEmpty(content)) {
            try {
                val trimmed = content.trim()
                // Splits the stored "versionCode===appInfo===log" text, so "5===none360===trace"
                // gives three parts. If the log itself contains "===", there are more than three
                // parts, and the whole trimmed text is sent with default values.
                val parts = trimmed.split("===").dropLastWhile { it.isEmpty() }.toTypedArray()
                val versionCode: String
                val ext: String
                var logData = trimmed
                if (parts.size == 3) {
                    versionCode = parts[0]
                    ext         = parts[1]
                    logData     = parts[2]
                } else {
                    versionCode = 5.toString()
                    ext         = "none360"
                }
                // The token is the MD5 of the log text joined with a fixed string and "!"
                // separators, so it depends only on logData.
                val token = CryptoUtil.md5String(logData + "!" + "TOKEN_SALT" + "!")
                val body = FormBody.Builder()
                    .add("APP_VERSION_CODE", versionCode)
                    .add("APP_VERSION_NAME", "1.4")
                    .add("PHONE_MODEL",       Build.MODEL)
                    .add("ANDROID_VERSION",   Build.VERSION.RELEASE)
                    .add("BRAND",             Build.BRAND)
                    .add("LOGCAT",            logData)
                    .add("token",             token)
                    .add("MID",               DeviceUtil.getUid())
                    .add("my_app_info",       ext)
                    .build()
                val request = Request.Builder()
                    .url(ServerUrls.errorLogUrl)
                    .post(body)
                    .build()
                // execute is synchronous, so the calling thread waits for the response. Any
                // failure is caught below and only logged, which leaves the report file in place
                // for another try.
                val response = ServerRequester.httpClient.newCall(request).execute()
                Logger.debug(TAG, response.isSuccessful, response.body()!!.string())
                if (response.isSuccessful) {
                    recordReportAttempt()
                }
            } catch (e: Throwable) {
                Logger.warn(TAG, e)
            }
        }
    }

    /**
     * Renames the sent report to the reported-flag name so reportPendingCrash can spot identical
     * content later. If the rename fails, the report is deleted instead, so it is not sent again.
     */
    private fun recordReportAttempt() {
        val reportedFile = File(getCrashDir(), REPORTED_FLAG_NAME)
        FileUtil.deleteFile(reportedFile)
        val file = File(getCrashDir(), REPORT_FILE_NAME)
        if (file.exists() && !file.renameTo(reportedFile)) {
            FileUtil.deleteFile(file)
        }
        // Count reports per day; the counter restarts on a new day
        val lastTime = PreferenceUtil.getLong(LAST_REPORT_TIME_KEY, 0L)
        // Example: a timestamp from earlier today makes daysSince 0, so a count of 3 becomes 4. A
        // zero or older timestamp resets the count to 1 and sets the timestamp to now, so it marks
        // the first upload of each day.
        if (lastTime != 0L && TimeUtil.daysSince(lastTime) <= 0) {
            val count = PreferenceUtil.getInt(REPORT_COUNT_KEY, 0)
            PreferenceUtil.putInt(REPORT_COUNT_KEY, count + 1)
        } else {
            PreferenceUtil.putInt(REPORT_COUNT_KEY, 1)
            PreferenceUtil.putLong(LAST_REPORT_TIME_KEY, System.currentTimeMillis())
        }
    }

    /**
     * Walks the throwable and each cause in turn, writing every exception's text and every stack
     * frame on its own line.
     */
    private fun buildCrashLog(t: Throwable?): String {
        val log = StringBuilder()
        var throwable = t
        while (throwable != null) {
            var exceptionText = throwable.toString()
            if (!TextUtils.isEmpty(exceptionText)) {
                // Digits are masked in lines not coming from known packages
                if (!exceptionText.contains("rentanor")
                    && !exceptionText.contains("qihoo")
                    && !exceptionText.contains("virtual")
                ) {
                    // Every run of digits becomes "L00", so "View.java:7125" turns into
                    // "View.java:L00". Lines that contain one of the three listed words keep their
                    // digits.
                    exceptionText = exceptionText.replace("\\d+".toRegex(), "L00")
                }
                log.append(exceptionText).append("\n")
            }
            val elements = throwable.stackTrace
            for (element in elements) {
                var elementText = element.toString()
                if (!TextUtils.isEmpty(elementText)) {
                    if (!elementText.contains("rentanor")
                        && !elementText.contains("qihoo")
                        && !elementText.contains("virtual")
                    ) {
                        elementText = elementText.replace("\\d+".toRegex(), "L00")
                    }
                    log.append(elementText).append("\n")
                }
            }
            throwable = throwable.cause
        }
        var result = log.toString()
        if (!TextUtils.isEmpty(result)) {
            // Mask process and user ids
            result = result.replace("pid=\\d+, uid=\\d+".toRegex(), "pid=1, uid=2")
            result = result.replace("user \\d+".toRegex(), "user 3")
            result = result.replace("uid \\d+".toRegex(), "uid 4")
        }
        return result
    }

    /**
     * Allows an upload when no timestamp is stored or the stored one is at least a day old.
     * Otherwise it allows one only while fewer than 10 uploads have been counted for that day.
     */
    private fun canReportCrash(): Boolean {
        val lastTime = PreferenceUtil.getLong(LAST_REPORT_TIME_KEY, 0L)
        return if (lastTime == 0L || TimeUtil.daysSince(lastTime) > 0) {
            true
        } else {
            PreferenceUtil.getInt(REPORT_COUNT_KEY, 0) < 10
        }
    }

    private fun writeCrashLog(content: String) {
        FileUtil.writeText(content, File(getCrashDir(), REPORT_FILE_NAME))
    }

    private fun getCrashDir(): File? {
        // Returns null when getExternalFilesDir returns null.
        return App.instance().getExternalFilesDir(CRASH_DIR_NAME)?.let { FileUtil.ensureDir(it) }
    }

    companion object {
        private val TAG               = "CrashReportExceptionHandler"
        private val REPORT_FILE_NAME  = "crash_report"
        private val REPORTED_FLAG_NAME = "crash_reported"
        private val CRASH_DIR_NAME    = "crash"
        private val LAST_REPORT_TIME_KEY = "last_report_crash_time"
        private val REPORT_COUNT_KEY     = "report_crash_count"

        /**
         * lazy creates the single instance on the first read of instance and reuses it afterward.
         */
        private val instanceHolder = lazy { CrashReportExceptionHandler() }

        val instance: CrashReportExceptionHandler
            get() = instanceHolder.value
    }
}
