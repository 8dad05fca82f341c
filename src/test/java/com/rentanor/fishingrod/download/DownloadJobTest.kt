/*
 * Runs the download-and-install flow against a mock server that serves apks built by aapt. Apks
 * holds what the server serves and how it misbehaves; tests set its fields before serve and read
 * its requests afterwards. DownloadJobTest taps launcher tiles and follows toasts, dialogs and the
 * progress cover. DownloadRulesTest drives ApkDownloadMgr directly to check concurrency, resuming
 * with Range, failures and network policies. Apks.stop in each teardown opens the gates and resets
 * wholeOnly.
 */
package com.rentanor.fishingrod.download

import android.content.Intent
import android.net.ConnectivityManager
import com.lody.virtual.client.core.VirtualCore
import com.rentanor.fishingrod.*
import com.rentanor.fishingrod.ad.RouteActivity
import com.rentanor.fishingrod.apkdb.ApkDbHelper
import com.rentanor.fishingrod.dialog.CommonDialog
import com.rentanor.fishingrod.download2.ApkDownloadMgr
import com.rentanor.fishingrod.dualspace.*
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.custom.*
import com.rentanor.fishingrod.refactor.model.*
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.*
import com.rentanor.fishingrod.refactor.item.DownloadItem as Tile

/** Apks made by aapt, served at the default config's addresses with Content-Length and Range. */
internal object Apks {
    /**
     * All requests in arrival order, read by asked and by the Range checks.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * The body to serve per request path; a path missing here gets 404.
     */
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * One latch per path that the dispatcher waits on, up to 20 s, before answering, so a test
     * holds a download open until it counts down.
     */
    val gates = ConcurrentHashMap<String, CountDownLatch>()
    /**
     * Paths whose next answer drops the connection mid-body; each entry is used once.
     */
    val broken = CopyOnWriteArraySet<String>()
    /**
     * Paths whose next answer is a 500; each entry is used once.
     */
    val failing = CopyOnWriteArraySet<String>()
    /**
     * When set, Range is ignored and the whole file goes out with 200.
     */
    @Volatile var wholeOnly = false
    private var server: MockWebServer? = null

    /**
     * A minimal manifest naming pkg, padded with padKb KB of asset so that downloads take a while.
     */
    fun make(pkg: String, padKb: Int = 0): ByteArray =
            TestHost.apk("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\"/>", padKb).readBytes()

    fun serve(throttle: Boolean = false) = TestHost.server(object : Dispatcher() {
        override fun dispatch(r: RecordedRequest): MockResponse {
            requests.add(r)
            gates[r.path]?.await(20, TimeUnit.SECONDS)
            val body = files[r.path] ?: return MockResponse().setResponseCode(404)
            if (failing.remove(r.path)) return MockResponse().setResponseCode(500).setBody("busy")
            // Range must be present unless wholeOnly is set. bytes=1000- gives from 1000, and the
            // rest of the body goes out with 206; from 0 gives 200.
            val from = if (wholeOnly) 0 else r.getHeader("Range")!!.removePrefix("bytes=").removeSuffix("-").toInt()
            val res = MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(Buffer().write(body, from, body.size - from))
            if (broken.remove(r.path)) res.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
            // Throttled, a body arrives at 2048 bytes per 100 ms, so a 20 KB apk takes about a
            // second and progress shows in between.
            return if (throttle) res.throttleBody(2048, 100, TimeUnit.MILLISECONDS) else res
        }
    }).also { server = it }

    fun stop() {
        wholeOnly = false
        // Gates are opened so that dispatcher threads still waiting can end before shutdown.
        gates.values.forEach { it.countDown() }
        server!!.shutdown()
    }

    fun asked(path: String) = requests.any { it.path == path }

    fun network(type: Int?) = TestHost.network(type)

    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    fun text(id: Int) = App.instance().getString(id)
}

@RunWith(RobolectricTestRunner::class)
class DownloadJobTest {
    private lateinit var activity: LauncherFolderActivity

    @After
    fun tearDown() = Apks.stop()

    /**
     * The first page's grid, found by its tag 0.
     */
    private fun grid() = activity.viewPager.findViewWithTag<DynamicGridView>(0)
    /**
     * Clicks the grid cell at the tile's index in DualSpaceManager.items, so cells and items must
     * share one order.
     */
    private fun tap(tile: Tile) = DualSpaceManager.items.indexOf(tile).let { grid().performItemClick(grid().getChildAt(it), it, 0) }
    /**
     * Reads the private donePercent of the tile's icon view.
     */
    private fun percent(tile: Tile) = (grid().getChildAt(DualSpaceManager.items.indexOf(tile)).tag as GridCellHolder).appIconView
            .let { CoverImageView::class.java.getDeclaredField("donePercent").apply { isAccessible = true }.getInt(it) }

    /**
     * Starts the launcher and waits for more than two cells before it looks the tile up by
     * package.
     */
    private fun launcher(pkg: String): Tile {
        activity = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup().get()
        assertTrue(TestHost.waitFor { grid()?.childCount ?: 0 > 2 })
        return DualSpaceManager.items.first { it.packageName == pkg } as Tile
    }

    @Test
    fun tapOnWifiDownloadsInstallsIntoVirtualSpaceAndThenOpens() {
        // 20 KB of padding and a throttled server make the download slow enough to see partial
        // percents and the downloading status.
        Apks.files["/files/notes.apk"] = Apks.make("com.example.notes", 20)
        Apks.serve(throttle = true)
        Apks.network(ConnectivityManager.TYPE_WIFI)
        val tile = launcher("com.example.notes")
        tap(tile)
        // On wifi the first tap starts the download at once and says so in a toast; a second tap
        // while it downloads only shows the downloading toast.
        assertEquals(Apks.text(R.string.start_download_recommend_app), Apks.toast())
        val task = tile.taskInfo!!
        val seen = HashSet<Int>()
        assertTrue(TestHost.waitFor { seen.add(percent(tile)); tile.getTaskStatus() == DownloadStatus.downloading })
        tap(tile)
        assertEquals(Apks.text(R.string.downloading), Apks.toast())
        // The app_download_file_delete toast marks the end. The app is then installed in the
        // virtual space, and the apk, its database row and the manager's task are all gone.
        assertTrue(TestHost.waitFor(20000) { seen.add(percent(tile)); Apks.toast() == Apks.text(R.string.app_download_file_delete) })
        assertTrue(seen.toString(), seen.any { it in 1..99 } && percent(tile) == 100)
        assertTrue(task.status == DownloadStatus.installed && VirtualCore.get().isAppInstalled("com.example.notes"))
        assertFalse(File(task.filePath).exists() || ApkDbHelper.instance.exists(task) || ApkDownloadMgr.instance.findTask(task.id) != null)
        // The downloaded stat goes to /stat with type virtual_apps and qcmd_id 1001.
        assertTrue(TestHost.waitFor { Apks.requests.any { it.path.startsWith("/stat?type=virtual_apps&action=downloaded&qcmd_id=1001") } })
        // Once the app is installed, a tap opens it through RouteActivity.
        tap(tile)
        assertTrue(TestHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(RouteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tapFollowsTheNetworkAndTheTaskStatus() {
        Apks.files["/files/calculator.apk"] = Apks.make("com.example.calculator")
        Apks.serve()
        Apks.network(null)
        val tile = launcher("com.example.calculator")
        // With no network a tap only shows the network error. On mobile it asks first: the right
        // button leaves the tile waiting for wifi, and the left one allows any network and starts
        // the download, which is fetched exactly once.
        tap(tile)
        assertEquals(Apks.text(R.string.network_error), Apks.toast())
        Apks.network(ConnectivityManager.TYPE_MOBILE)
        tap(tile)
        (ShadowDialog.getLatestDialog() as CommonDialog).btnRight.performClick()
        assertEquals(NetworkType.WIFI, tile.networkType)
        tap(tile)
        (ShadowDialog.getLatestDialog() as CommonDialog).btnLeft.performClick()
        assertEquals(NetworkType.ALL, tile.networkType)
        assertEquals(Apks.text(R.string.start_download_recommend_app), Apks.toast())
        assertTrue(TestHost.waitFor { VirtualCore.get().isAppInstalled("com.example.calculator") })
        assertEquals(1, Apks.requests.count { it.path == "/files/calculator.apk" })
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val mgr get() = ApkDownloadMgr.instance

    @After
    fun tearDown() = Apks.stop()

    /**
     * An AppInfo whose download url points at /files/name.apk on the mock server.
     */
    private fun info(id: String, name: String) = AppInfo().apply {
        qcmsdid = id; appName = name; packageName = "com.example.$name"; downloadUrl = "http://127.0.0.1:8090/files/$name.apk"
    }

    /**
     * Waits up to 20 s for all the given items to reach installed.
     */
    private fun installed(vararg items: ApkItem) = TestHost.waitFor(20000) { items.all { it.status == DownloadStatus.installed } }

    // the manager as the app's next start makes it, from apk_dl_info.db
    private fun restarted() = ApkDownloadMgr::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    @Test
    fun twoDownloadAtOnceTheRestWaitInOrderAndAnotherPackageFails() {
        val names = listOf("notes", "calculator", "weather", "clock")
        // Each apk waits at its gate, and clock's file is then replaced by one of another package.
        names.forEach { Apks.files["/files/$it.apk"] = Apks.make("com.example.$it"); Apks.gates["/files/$it.apk"] = CountDownLatch(1) }
        Apks.files["/files/clock.apk"] = Apks.make("com.example.gallery") // an apk of another package
        Apks.serve()
        val items = names.mapIndexed { i, n -> info("10$i", n).toDownloadInfo() }
        items.forEach { mgr.addTask(it) }
        // Two requests start; 300 ms later the other two are still waiting and unasked, so at most
        // two run at once.
        assertTrue(TestHost.waitFor { Apks.asked("/files/notes.apk") && Apks.asked("/files/calculator.apk") })
        Thread.sleep(300)
        assertEquals(listOf(DownloadStatus.waiting, DownloadStatus.waiting), items.drop(2).map { it.status })
        assertFalse(Apks.asked("/files/weather.apk") || Apks.asked("/files/clock.apk"))
        // Opening clock's gate frees no slot, since clock was never asked. Freeing calculator lets
        // weather start next while clock still waits, so waiting tasks go in the order they were
        // added.
        Apks.gates["/files/clock.apk"]!!.countDown()
        Apks.gates["/files/calculator.apk"]!!.countDown()
        assertTrue(TestHost.waitFor { Apks.asked("/files/weather.apk") })
        Thread.sleep(300)
        assertFalse(Apks.asked("/files/clock.apk"))
        Apks.gates.values.forEach { it.countDown() }
        assertTrue(installed(*items.take(3).toTypedArray()))
        // Finished tasks are gone from this manager and from one rebuilt from the database.
        assertTrue(items.take(3).none { mgr.findTask(it.id) != null || restarted().findTask(it.id) != null })
        // clock's apk names another package, so the app_download_file_exist toast shows, the task
        // fails, its file is removed and nothing is installed.
        assertTrue(TestHost.waitFor { ShadowToast.showedToast(Apks.text(R.string.app_download_file_exist)) })
        assertEquals(DownloadStatus.error, items[3].status)
        assertFalse(File(items[3].filePath).exists() || VirtualCore.get().isAppInstalled("com.example.gallery"))
    }

    @Test
    fun brokenOffDownloadFailsComesBackAfterRestartAndResumesWithRange() {
        val path = "/files/reader.apk"
        Apks.files[path] = Apks.make("com.example.reader", 40)
        // The first answer breaks mid-body and leaves a .tmp part. A manager rebuilt from the
        // database sees the task as waiting, with the same package, url and path, and the second
        // add resumes with Range from the part's length.
        Apks.broken.add(path)
        Apks.serve()
        val item = info("2001", "reader").toDownloadInfo()
        mgr.addTask(item)
        assertTrue(TestHost.waitFor { item.status == DownloadStatus.error })
        val part = File(item.filePath + ".tmp").length().also { assertTrue(it > 0) }
        val stored = restarted().findTask("2001")!!
        assertEquals(listOf(DownloadStatus.waiting, "com.example.reader", item.url, item.filePath),
                listOf(stored.status, stored.packageName, stored.url, stored.filePath))
        mgr.addTask(item)
        assertTrue(installed(item) && VirtualCore.get().isAppInstalled("com.example.reader"))
        assertEquals("bytes=$part-", Apks.requests.last { it.path == path }.getHeader("Range"))
    }

    @Test
    fun errorAnswerFailsAndAWholeFileForARangeStartsOver() {
        val apk = Apks.make("com.example.music", 40)
        val item = info("3001", "music").toDownloadInfo()
        // A 1000-byte part is already on disk. The 500 answer fails the task and leaves the part
        // as it is. The next answer sends the whole file with 200 despite the Range, and the
        // install can only succeed if the download starts over rather than appending.
        val part = File(item.filePath + ".tmp").apply { parentFile!!.mkdirs(); writeBytes(apk.copyOf(1000)) }
        Apks.files["/files/music.apk"] = apk
        Apks.failing.add("/files/music.apk")
        Apks.wholeOnly = true // a server that answers any range with the whole file
        Apks.serve()
        mgr.addTask(item)
        assertTrue(TestHost.waitFor { item.status == DownloadStatus.error })
        assertEquals(1000L, part.length())
        mgr.addTask(item)
        assertTrue(installed(item) && VirtualCore.get().isAppInstalled("com.example.music"))
    }

    @Test
    fun connectivityChangeResumesWaitingTasksByTheirPolicy() {
        // Three tiles come back waiting, with the policies WIFI, ALL and NONE.
        val tiles = listOf("chat" to NetworkType.WIFI, "tasks" to NetworkType.ALL, "gallery" to NetworkType.NONE).mapIndexed { i, (n, type) ->
            Apks.files["/files/$n.apk"] = Apks.make("com.example.$n")
            // tasks stored by a run before come back waiting; policies as the prompts leave them
            Tile().apply { appInfo = info("40$i", n); bind(appInfo!!.toDownloadInfo().apply { status = DownloadStatus.waiting }); networkType = type }
        }
        DualSpaceManager.items.addAll(tiles)
        Apks.serve()
        restarted() // a start of the app registers its receivers
        // On mobile only the ALL task runs and chat, limited to wifi, is not asked. On wifi chat
        // installs, while gallery, with NONE, is never asked.
        Apks.network(ConnectivityManager.TYPE_MOBILE)
        App.instance().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(installed(tiles[1].taskInfo!!))
        assertFalse(Apks.asked("/files/chat.apk"))
        Apks.network(ConnectivityManager.TYPE_WIFI)
        App.instance().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(installed(tiles[0].taskInfo!!))
        assertFalse(Apks.asked("/files/gallery.apk"))
    }
}
