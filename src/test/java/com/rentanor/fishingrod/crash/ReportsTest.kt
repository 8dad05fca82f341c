/*
 * Checks crash reporting, statistics and file logging against a mock server. Crash logs are
 * written through the handler's private methods, as an uncaught exception would write them;
 * reportPendingCrash then sends them to /crash and moves or deletes the files. A daily cap rests
 * on two preferences, report_crash_count and last_report_crash_time, which count sets before each
 * case. Requests other than /intf go into a blocking queue that tests poll, and the crash folder
 * is emptied before each test. A second class checks that old log files are pruned to the newest
 * five.
 */
package com.rentanor.fishingrod.crash

import android.net.ConnectivityManager
import com.rentanor.fishingrod.TestHost
import com.rentanor.fishingrod.logging.*
import com.rentanor.fishingrod.report.*
import com.rentanor.fishingrod.util.*
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app = RuntimeEnvironment.getApplication()
    // A getter, so the crash folder under the app's external files is looked up on each use.
    private val dir get() = app.getExternalFilesDir("crash")!!
    // Filled on server threads and polled with timeouts by the tests.
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // the start's own crash check finds no network, or is over after a second with no work running
        val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(null)
        // The pool is ThreadUtil's private executor, read by reflection for its active thread
        // count.
        val pool = ThreadUtil::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(ThreadUtil) as ThreadPoolExecutor
        var busy = System.currentTimeMillis()
        // busy is reset whenever a thread is active, so the wait ends only after one quiet second.
        // Otherwise the default ten seconds run out and the assertion fails.
        assertTrue(TestHost.waitFor { if (pool.activeCount > 0) busy = System.currentTimeMillis(); System.currentTimeMillis() - busy > 1000 })
        // The network the test began with comes back before the crash folder is emptied and the
        // daily count is reset to zero.
        cm.setActiveNetworkInfo(network)
        dir.listFiles()!!.forEach { it.delete() }
        count(0, 0)
        // /intf calls from the app's own start are answered but not queued, so polls see only
        // crash and stat requests.
        server = TestHost.server(object : Dispatcher() {
            override fun dispatch(r: RecordedRequest) = MockResponse().also { if (!r.path.startsWith("/intf")) requests.add(r) }
        })
    }

    @After
    fun tearDown() = server.shutdown()

    // Calls a private handler method by name on the singleton. The first declared method with that
    // name is taken, whatever its overloads.
    private fun handler(name: String, arg: Any) = CrashReportExceptionHandler::class.java.declaredMethods
        .first { it.name == name }.apply { isAccessible = true }.invoke(CrashReportExceptionHandler.instance, arg)

    // what uncaughtException writes before it ends the process
    private fun crash(t: Throwable) = handler("writeCrashLog", "5===none360===" + handler("buildCrashLog", t))

    private fun report() = CrashReportExceptionHandler.instance.reportPendingCrash()

    // Takes the LOGCAT form field, strips its seven-character name and URL-decodes the value.
    // Reading the body consumes it.
    private fun log(r: RecordedRequest) = URLDecoder.decode(r.body.readUtf8().split("&").first { it.startsWith("LOGCAT=") }.substring(7), "UTF-8")

    // Sets the daily report count and the time of the last report.
    private fun count(n: Int, time: Long) {
        PreferenceUtil.putInt("report_crash_count", n)
        PreferenceUtil.putLong("last_report_crash_time", time)
    }

    @Test
    fun crashReportIsSentOnNextStart() {
        // After sending, crash_report is gone and crash_reported holds the prefix, the log and a
        // newline, and the count is one. The token is the MD5 of the log followed by the salt
        // string.
        crash(IllegalStateException("boom"))
        report()
        val request = requests.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/crash", request.path)
        // clone keeps the body readable for log, which consumes it.
        val body = request.body.clone().readUtf8()
        val log = log(request)
        assertTrue(log.startsWith("java.lang.IllegalStateException: boom\ncom.rentanor.fishingrod.crash.ReportsTest"))
        assertTrue(body.contains("token=" + CryptoUtil.md5String("$log!TOKEN_SALT!")))
        assertFalse(File(dir, "crash_report").exists())
        assertEquals("5===none360===$log\n", File(dir, "crash_reported").readText())
        assertEquals(1, PreferenceUtil.getInt("report_crash_count", 0))
    }

    @Test
    fun atMostTenReportsADay() {
        // With nine sent today the tenth is sent, but the eleventh stays on disk because the cap
        // is ten a day.
        count(9, System.currentTimeMillis())
        crash(RuntimeException("tenth"))
        report()
        crash(RuntimeException("eleventh"))
        report()
        assertTrue(File(dir, "crash_report").exists())
        // A last report two days back counts as another day, so the pending eleventh is sent and
        // the count restarts at one.
        count(10, System.currentTimeMillis() - 2 * 86400000L)
        report()
        assertFalse(File(dir, "crash_report").exists())
        assertEquals(1, PreferenceUtil.getInt("report_crash_count", 0))
        // the same day of the year, two years ago, is another day too
        crash(RuntimeException("twelfth"))
        // This timestamp has the same DAY_OF_YEAR but two years earlier, and it must still count
        // as a new day, so the day number alone does not decide.
        count(10, Calendar.getInstance().run { val day = get(Calendar.DAY_OF_YEAR); add(Calendar.YEAR, -2); set(Calendar.DAY_OF_YEAR, day); timeInMillis })
        report()
        assertFalse(File(dir, "crash_report").exists())
        // Queue order is send order. Each message is cut from the first line, after the exception
        // class.
        assertEquals(listOf("tenth", "eleventh", "twelfth"), List(3) { log(requests.poll()!!).substringAfter(": ").substringBefore("\n") })
    }

    @Test
    fun sentOrEmptyReportIsDeletedUnsent() {
        crash(RuntimeException("again"))
        // A report whose content already sits in crash_reported is deleted rather than sent, and
        // so is an empty one; no request reaches the queue.
        File(dir, "crash_report").copyTo(File(dir, "crash_reported"))
        report()
        assertFalse(File(dir, "crash_report").exists())
        File(dir, "crash_report").writeText("")
        report()
        assertFalse(File(dir, "crash_report").exists())
        assertEquals(0, requests.size)
    }

    @Test
    fun crashLogMasksDigitsOutsideAppAndIds() {
        val t = SecurityException("com.rentanor: pid=12, uid=10056 user 10 uid 10056 at 7", IllegalArgumentException("code 42"))
        t.stackTrace = arrayOf(StackTraceElement("com.rentanor.fishingrod.App", "onCreate", "App.kt", 21))
        t.cause!!.stackTrace = arrayOf(StackTraceElement("android.app.Activity", "performCreate", "Activity.java", 8051))
        assertEquals("java.lang.SecurityException: com.rentanor: pid=1, uid=2 user 3 uid 4 at 7\ncom.rentanor.fishingrod.App.onCreate(App.kt:21)\n" +
            "java.lang.IllegalArgumentException: code L00\nandroid.app.Activity.performCreate(Activity.java:L00)\n", handler("buildCrashLog", t))
    }

    @Test
    fun statisticsReachServer() {
        // Both stats go out in the background in either order, so they are sorted by type; operate
        // sorts before virtual_apps.
        StatisticsReporter.recordBehaviour("operate", "open")
        StatisticsReporter.addRecord(Installation("virtual_apps", "42", "Notes", "installed"))
        val urls = List(2) { requests.poll(10, TimeUnit.SECONDS)!!.requestUrl }.sortedBy { it.queryParameter("type") }
        assertEquals(listOf("open", "installed"), urls.map { it.queryParameter("action") })
        // Each request must go to /stat and carry all ten listed parameters, none of them empty.
        for (url in urls) for (key in "action type mid appver channel product model brand os sdk_int".split(" "))
            assertTrue(key, url.encodedPath() == "/stat" && !url.queryParameter(key).isNullOrEmpty())
    }

    @Test
    fun aLogFileThatCantBeWrittenIsToldOnceInLogcat() {
        // A folder at the log file's path makes the write fail. The failure must show in logcat
        // under the Lang tag once, and still only once half a second later.
        val file = File(PathGenerator.path).apply { delete(); mkdirs() } // a folder in its place
        Logger.error("ReportsTest", "lost")
        val told = { ShadowLog.getLogs().count { it.tag == "Lang" && it.msg.endsWith("ignored exception") } }
        assertTrue(TestHost.waitFor { told() > 0 })
        Thread.sleep(500)
        assertEquals(1, told())
        file.delete()
    }

    @Test
    fun errorLinesGoToTheLogFile() {
        Logger.info("ReportsTest", "not kept")
        Logger.error("ReportsTest", "disk full")
        val file = File(PathGenerator.path) // once a process: the dir of the test that first logged
        // The file sits in a logs folder and is named for today's date, then a word suffix, then
        // .log.
        assertTrue(file.parent.endsWith("/logs") && file.name.matches(Regex(SimpleDateFormat("yyyy-MM-dd-").format(Date()) + "\\w*\\.log")))
        assertTrue(TestHost.waitFor { file.exists() && file.readText().contains("disk full") })
        // single fails if the info line was written too, since it carries the same tag.
        val fields = file.readLines().single { it.contains("\tReportsTest\t") }.split("\t")
        // Fields are tab-separated: level E, a timestamp, the pid at index 2, the tag at index 4
        // and the message last; index 3 is not checked.
        assertEquals(listOf("E", android.os.Process.myPid().toString(), "ReportsTest"), listOf(fields[0], fields[2], fields[4]))
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").parse(fields[1])
        assertTrue(fields[5].endsWith("disk full"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportsLogRotationTest {
    @Test
    fun onlyNewestFiveOldLogsStay() {
        val dir = RuntimeEnvironment.getApplication().getExternalFilesDir("logs")!!
        // Sorted by name, the two oldest of the seven dated logs are 2019-12-30-x and
        // 2020-01-01-remote. Only those two go, whatever their suffix, and notes.log, which has no
        // date, stays.
        val old = listOf("2020-01-04-x", "2020-01-01-remote", "2020-01-07-x", "2019-12-30-x", "2020-01-05-remote", "2020-01-02-x", "2020-01-06-x")
        (old + "notes").forEach { File(dir, "$it.log").writeText("") }
        Logger.error("ReportsTest", "rotate")
        // The filter leaves out the fresh log that the error call creates for the current date.
        assertEquals((old.sorted().drop(2) + "notes").map { "$it.log" }.toSet(), dir.list()!!.filter { it < "2021" || it == "notes.log" }.toSet())
    }
}
