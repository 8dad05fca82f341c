/*
 * Tests the app's update flow under Robolectric: the check by hand from the launcher menu, the
 * background check App schedules every three days, the download, the install intent, and the
 * dialog or notification that offers it. A mock server answers getUpdateConfig with the version,
 * mandatory flag or 500 error that each test sets, and serves a real versionCode 7 apk, throttled
 * so an unfinished download can be observed. Top-level helpers shape the device: network type,
 * whether the app is in front, readable apk signatures, and Robolectric's apk cache. Launchers are
 * tracked and destroyed after each test because each one registers a receiver.
 */
package com.rentanor.fishingrod.update

import android.app.*
import android.content.*
import android.net.*
import android.net.ConnectivityManager.*
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.rentanor.fishingrod.*
import com.rentanor.fishingrod.dialog.DownloadDialog
import com.rentanor.fishingrod.dualspace.LauncherFolderActivity
import com.rentanor.fishingrod.util.PreferenceUtil
import okhttp3.mockwebserver.*
import okio.Buffer
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.time.*
import java.util.TimeZone
import java.util.concurrent.TimeUnit

val app get() = App.instance() as Application
/** A real apk of the app at versionCode 7, made with aapt. */
val apk7: ByteArray by lazy {
    // The manifest declares only the app's own package name and versionCode 7.
    TestHost.apk("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${app.packageName}" android:versionCode="7"/>""").readBytes()
}

/**
 * A null type means no network, as the first hand check shows.
 */
fun network(type: Int?) = TestHost.network(type)

/** Whether the app is in front. As from Android 5.0, its own task is listed either way; its process's importance tells. */
fun inFront(yes: Boolean) = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).run {
    // The launcher is listed as the top activity in both cases.
    setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, LauncherFolderActivity::class.java) }))
    setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null).apply {
        importance = if (yes) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
}

/** Waits until App's own start check has ended: it has scheduled the next one, three days on. */
fun appCheckDone() = assertTrue(TestHost.waitFor(15000) { shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toDays() >= 2 })

/** Robolectric reads no jar signatures (GET_SIGNATURES gives null for any apk): hand it apk7's parse. */
fun signaturesReadable() {
    // Writes apk7 to a temporary file and registers its parse as the archive info for the update
    // apk's path.
    val tmp = File(app.cacheDir, "parse.apk").apply { writeBytes(apk7) }
    shadowOf(app.packageManager).setPackageArchiveInfo(UpdateManager2.apkFile.path, app.packageManager.getPackageArchiveInfo(tmp.path, 0)!!)
}

/** Robolectric keeps each apk it has read, by path, for the whole JVM: forget the update apk. */
fun forgetUpdateApk() = (Class.forName("org.robolectric.res.android.ApkAssetsCache").getDeclaredField("cachedApkAssetsPtrs")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).keys.removeIf { "$it".contains(UpdateManager2.apkFile.path) }

/** Each launcher registers a receiver with the process-wide LocalBroadcastManager: destroy them. */
val launchers = mutableListOf<ActivityController<LauncherFolderActivity>>()
/**
 * Each controller is kept, so tearDown can take its launcher through pause, stop and destroy.
 */
fun launcher() = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup().also { launchers.add(it) }.get()
fun destroyLaunchers() = launchers.onEach { it.pause().stop().destroy() }.clear()
/**
 * The last UpdateDialog that is still showing, or null if there is none.
 */
fun offered() = ShadowDialog.getShownDialogs().lastOrNull { it is UpdateDialog && it.isShowing }
fun text(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)!!.text.toString()
fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)!!.performClick()
/**
 * An ACTION_VIEW intent on the update apk's path counts as the install prompt; nextStartedActivity
 * removes it from the queue, so each call sees a new one.
 */
fun installed() = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW && it.data!!.path == UpdateManager2.apkFile.path }

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    /**
     * Server settings each test changes: the offered version, the must_update flag, and whether
     * every request gets a 500.
     */
    private var version = 7
    private var mustUpdate = 0
    private var failing = false
    private lateinit var server: MockWebServer
    private val zone = TimeZone.getDefault()
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // App's own check at start must end first, so it does not run alongside this test's server
        // and prefs.
        appCheckDone()
        // Removes the apk, its cached parse and the ignore and notify prefs that an earlier test
        // may have left.
        UpdateManager2.apkFile.delete()
        forgetUpdateApk()
        listOf(UpdatePrefs.ignoreVersionKey, UpdatePrefs.lastNotifyKey).forEach { PreferenceUtil.remove(it, UpdatePrefs.updateKey) }
        // the app's server: getUpdateConfig offers [version] of apk7, served at /files/update.apk
        server = TestHost.server(object : Dispatcher() {
            override fun dispatch(r: RecordedRequest) = when {
                failing -> MockResponse().setResponseCode(500)
                // Token requests get getUpdateConfig with errno 0; apk_size is the real apk's
                // size.
                r.path.startsWith("/intf?token=") -> MockResponse().setBody(JSONObject().put("getUpdateConfig", JSONObject().put("errno", 0)
                        .put("msg", "").put("data", JSONObject().put("new_appver", version).put("new_appver_str", "1.$version").put("apk_size", apk7.size)
                                .put("down_url", "http://127.0.0.1:8090/files/update.apk").put("must_update", mustUpdate).put("update_date", "2026-12-01")
                                .put("info", JSONArray().put("Faster").put("Safer")))).toString())
                else -> MockResponse().setBody(Buffer().write(apk7)).throttleBody(64, 100, TimeUnit.MILLISECONDS)
            }
        })
    }

    @After
    fun tearDown() {
        server.shutdown()
        destroyLaunchers()
        TimeZone.setDefault(zone)
    }

    private fun apkOnDisk() = UpdateManager2.apkFile.apply { parentFile!!.mkdirs() }.writeBytes(apk7)

    /** The check by hand: its toast, or null when it offers an update. */
    private fun handCheck(launcher: LauncherFolderActivity): String? {
        // Reset first, so an older toast is not taken as this check's result.
        ShadowToast.reset()
        UpdateChecker(launcher).checkUpdate()
        assertTrue(TestHost.waitFor { ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() is UpdateDialog })
        return ShadowToast.getTextOfLatestToast()
    }

    /** The background check; returns once it has ended (it schedules the next one). */
    private fun backgroundCheck() {
        // Idles first so earlier tasks have run. The check ends by scheduling its next run, which
        // is later than the last time read here.
        looper.idleFor(1, TimeUnit.SECONDS)
        val last = looper.lastScheduledTaskTime
        UpdateManager.instance.checkUpdate()
        assertTrue(TestHost.waitFor { looper.lastScheduledTaskTime > last })
    }

    /** Whether a download starts (slowed down so it can be seen: an ignored apk is deleted when done). */
    private fun downloads() = TestHost.waitFor(1500) { UpdateManager2.isUpdating || UpdateManager2.apkFile.exists() }

    @Test
    fun updateByHandFromLauncherMenuDownloadsAndInstalls() {
        launcher().more.performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.update)!!.performClick()
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("Checking for updates…", text(R.id.message))
        assertTrue(TestHost.waitFor { !loading.isShowing })
        // Each info line ends with a newline.
        assertEquals(listOf("New version available", "Version 1.7", "Faster\nSafer\n", "Next time", "Update now"),
                listOf(R.id.tv_title, R.id.tv_version, R.id.dialog_factory_msg, R.id.btn_left, R.id.btn_right).map { text(it) })
        click(R.id.btn_right)
        val download = ShadowDialog.getLatestDialog() as DownloadDialog
        // Set before the download ends, so the install step can read the apk's signatures.
        signaturesReadable()
        var install: Intent? = null
        // Keeps the first install intent found, because installed() removes it from the queue.
        assertTrue(TestHost.waitFor { install = install ?: installed(); install != null })
        assertEquals("100%", text(R.id.progress_desc))
        assertFalse(download.isShowing)
        assertArrayEquals(apk7, UpdateManager2.apkFile.readBytes())
    }

    @Test
    fun appChecksEveryThreeDaysDownloadsOnWifiAndTheLauncherOffersTheInstall() {
        network(TYPE_WIFI) // App's own first check has failed: no server then
        inFront(true)
        launcher()
        // One minute short of three days nothing has downloaded; the last minute reaches the
        // scheduled check.
        looper.idleFor(Duration.ofDays(3).minusMinutes(1))
        assertFalse(downloads())
        looper.idleFor(Duration.ofMinutes(1))
        assertTrue(TestHost.waitFor { offered() != null })
        // On Wi-Fi, the whole apk is downloaded before it is offered, so the button reads Install
        // now.
        assertArrayEquals(apk7, UpdateManager2.apkFile.readBytes())
        assertEquals(listOf("Version 1.7", "Next time", "Install now"), listOf(R.id.tv_version, R.id.btn_left, R.id.btn_right).map { text(it) })
        signaturesReadable()
        click(R.id.btn_right)
        assertNotNull(installed())
    }

    @Test
    fun handCheckOffersOnlyNewerVersionsAndInstallsAnApkOnDisk() {
        val launcher = launcher()
        network(null)
        // The cases in order: no network, an offered version of 5 that is not newer, a server
        // error, version 7 with its apk already on disk, and version 8.
        assertEquals("No network connection", handCheck(launcher))
        network(TYPE_WIFI)
        version = 5
        assertEquals("You already have the latest version", handCheck(launcher))
        failing = true
        assertEquals("Network error, please try again later", handCheck(launcher))
        failing = false
        version = 7
        apkOnDisk()
        // With a matching apk on disk, the dialog offers the install instead of a download.
        assertNull(handCheck(launcher))
        assertEquals("Install now", text(R.id.btn_right))
        signaturesReadable()
        click(R.id.btn_right)
        assertNotNull(installed())
        version = 8
        // A newer version than the apk on disk is offered as Update now, and the old file is gone
        // by then.
        assertNull(handCheck(launcher))
        assertEquals("Update now", text(R.id.btn_right))
        assertFalse(UpdateManager2.apkFile.exists())
    }

    @Test
    fun backgroundOfferRespectsIgnoreWifiAndMandatory() {
        network(TYPE_WIFI)
        inFront(true)
        apkOnDisk()
        val launcher = launcher()
        backgroundCheck()
        assertTrue(TestHost.waitFor { offered() != null })
        assertEquals(listOf("Next time", "Install now"), listOf(text(R.id.btn_left), text(R.id.btn_right)))
        // Next time records version 7 as ignored and leaves the launcher open.
        click(R.id.btn_left)
        looper.idle()
        assertFalse(launcher.isFinishing)
        assertEquals(7, PreferenceUtil.getInt(UpdatePrefs.ignoreVersionKey, 0, UpdatePrefs.updateKey))
        // A second launcher offers nothing for the ignored version, and the apk has been deleted.
        launcher()
        assertNull(offered())
        assertFalse(UpdateManager2.apkFile.exists())
        forgetUpdateApk()
        // Only the second launcher is destroyed; the first stays open for the mandatory case.
        launchers.removeAt(1).pause().stop().destroy()
        backgroundCheck()
        // With version 7 ignored, the background check starts no download.
        assertFalse(downloads())
        PreferenceUtil.remove(UpdatePrefs.ignoreVersionKey, UpdatePrefs.updateKey)
        network(TYPE_MOBILE)
        backgroundCheck()
        // On mobile data, the background check does not download.
        assertFalse(downloads())
        network(TYPE_WIFI)
        apkOnDisk()
        mustUpdate = 1
        backgroundCheck()
        assertTrue(TestHost.waitFor { offered() != null })
        // With must_update 1 the Next time button is hidden, and backing out of the dialog
        // finishes the launcher.
        assertEquals(View.GONE, offered()!!.findViewById<View>(R.id.btn_left)!!.visibility)
        offered()!!.onBackPressed()
        looper.idle()
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun notificationOnlyFrom8To22AndOnceADay() {
        network(TYPE_WIFI)
        inFront(false)
        apkOnDisk()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun notifiedAt(hour: Int): Boolean {
            // Waits out the last 10 s of an hour, so the hour cannot roll over between reading it
            // and running the check.
            while (LocalTime.now(ZoneOffset.UTC).let { it.minute == 59 && it.second > 50 }) Thread.sleep(500)
            // Turns the UTC hour into a zone offset in the range -9 to 14 that makes the local
            // hour equal hour. For example, UTC 20 with hour 8 gives 12, so +12; UTC 3 with hour
            // 22 gives 19, so -5.
            val o = Math.floorMod(hour - LocalTime.now(ZoneOffset.UTC).hour, 24) // local hour by time zone
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (o > 14) o - 24 else o)))
            nm.cancelAll()
            backgroundCheck()
            return TestHost.waitFor(1500) { shadowOf(nm).allNotifications.isNotEmpty() }
        }
        // Hours 7 and 22 fall outside the window, and 8 falls inside it.
        assertFalse(notifiedAt(7))
        assertFalse(notifiedAt(22))
        assertTrue(notifiedAt(8))
        // The notification opens the update apk.
        assertEquals(UpdateManager2.apkFile.path, shadowOf(shadowOf(nm).allNotifications[0].contentIntent).savedIntent.data!!.path)
        // Hour 21 is inside the window, but a notice has already been sent today.
        assertFalse(notifiedAt(21))
        // Moving the last notice back by one day allows another one.
        PreferenceUtil.putLong(UpdatePrefs.lastNotifyKey, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1), UpdatePrefs.updateKey)
        assertTrue(notifiedAt(21))
    }
}
