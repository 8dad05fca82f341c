/*
 * Drives the dual-space launcher screen and its shared DualSpaceManager through edit mode under
 * Robolectric: entering it, deleting and dragging tiles, leaving it, and getting the same layout
 * back from the saved file. The manager outlives any single test, so each test starts from
 * freshManager, which also reaches its private flags and deleted set by reflection. Helpers read
 * tile names from the grids, fake a finger moving between cell centres, and poll until the layout
 * file parses whole. A proxy listener records each callback as its name plus its Int arguments, so
 * a test can compare the exact order of calls.
 */
package com.rentanor.fishingrod.dualspace

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.TestHost
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.dualspace.DualSpaceManager.Unlocker
import com.rentanor.fishingrod.download2.ApkDownloadMgr
import com.rentanor.fishingrod.refactor.adapter.FolderPagerAdapter
import com.rentanor.fishingrod.refactor.adapter.GridAdapter
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.custom.DynamicGridView
import com.rentanor.fishingrod.refactor.item.*
import com.rentanor.fishingrod.refactor.model.AppInfo
import com.rentanor.fishingrod.refactor.model.NetworkType
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditModeTest {

    /** The manager as a new process finds it. */
    @Before
    fun freshManager() {
        // Items and dialogCells persist between tests; without clearing them, tiles from earlier
        // tests would add to the expected counts.
        DualSpaceManager.items.clear()
        DualSpaceManager.dialogCells.clear()
        DualSpaceManager.editMode = false
        // Both flags are private and are reset by reflection; if either were left set, a test
        // would start from another test's load.
        listOf("loading", "loaded").forEach { field(it).setBoolean(null, false) }
        (field("deletedPackages").get(null) as MutableSet<*>).clear()
    }

    /**
     * The field is read and written with a null receiver, so it must be static on the JVM, as
     * fields of a Kotlin object are.
     */
    private fun field(name: String) = DualSpaceManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Runs main-looper tasks due within 50 ms of fake time, so UI changes posted by a click or
     * drag take effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Each grid child carries its GridCellHolder as its view tag.
     */
    private fun tile(grid: DynamicGridView, i: Int) = grid.getChildAt(i).tag as GridCellHolder

    private fun names(grid: DynamicGridView) = (0 until grid.childCount).map { tile(grid, it).appNameView.text.toString() }

    /** The tile wobbles and shows its delete button. */
    private fun deleteShown(grid: DynamicGridView, i: Int) = tile(grid, i).deleteButton.visibility == View.VISIBLE && grid.getChildAt(i).getTag(R.id.dgv_wobble_tag) == true

    /** A finger on [target] (the grid, or the pager holding it) goes from one cell to another. */
    private fun drag(target: View, grid: DynamicGridView, from: Int, to: Int) {
        // Coordinates are relative to the view that receives the event. On the grid no offset is
        // added. Through the pager, the offset is the grid's left minus the pager's scroll, plus
        // the grid's top. For example, page 1 at left 1080 with scrollX 1080 gives dx 0.
        val (dx, dy) = if (target === grid) 0 to 0 else grid.left - target.scrollX to grid.top
        // Down on the source cell, then a single move straight to the destination and up there,
        // with no intermediate moves.
        for ((action, cell) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            val c = grid.getChildAt(cell)
            val t = SystemClock.uptimeMillis()
            // Targets the cell's centre with meta state 0.
            val ev = MotionEvent.obtain(t, t, action, dx + c.left + c.width / 2f, dy + c.top + c.height / 2f, 0)
            target.dispatchTouchEvent(ev)
            // MotionEvent.obtain takes events from a pool, so each one is recycled after it is
            // dispatched.
            ev.recycle()
        }
        idle()
    }

    /**
     * Pager pages are tagged with their Int index, so n = 1 finds the second grid. The result is
     * null until that page has been made.
     */
    private fun page(act: LauncherFolderActivity, n: Int) = act.findViewById<View>(R.id.view_pager)!!.findViewWithTag<DynamicGridView>(n)

    private fun packages() = DualSpaceManager.items.map { it.packageName }

    /**
     * The layout is kept in a file named virtual_apps in the app's files directory.
     */
    private fun layoutFile() = java.io.File(RuntimeEnvironment.getApplication().filesDir, "virtual_apps")

    /** The saved layout once it is written whole. */
    private fun saved(): JSONObject {
        // A partly written file fails to parse and counts as not yet saved, so the file is read
        // again only once a parse succeeds.
        assertTrue(TestHost.waitFor { runCatching { JSONObject(layoutFile().readText()) }.isSuccess })
        return JSONObject(layoutFile().readText())
    }

    /** The manager's calls to the screen: name and Int arguments. */
    private val calls = mutableListOf<String>()

    /**
     * The proxy implements every listener method. For example, a call with Ints 0 and 1 is
     * recorded as "onPostUninstall 0 1". Each call returns null, which suits methods that return
     * nothing.
     */
    private fun listen() = DualSpaceManager.addListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DualSpaceManager.DualSpaceListener::class.java)) { _, m, a ->
        calls.add((listOf(m.name) + a.orEmpty().filterIsInstance<Int>()).joinToString(" ")); null } as DualSpaceManager.DualSpaceListener)

    /**
     * Every field is derived from pkg, so checks after a reload can tell where each value came
     * from: name "n"+pkg, qcmsdid "q"+pkg, and a download URL built from pkg.
     */
    private fun info(pkg: String, icon: String) = AppInfo().apply { packageName = pkg; appName = "n$pkg"; appIcon = icon; qcmsdid = "q$pkg"; downloadUrl = "http://h/$pkg.apk"; size = "1 MB" }

    /**
     * Acts as a new process would: it resets memory, loads, and takes onSizeChange as the sign
     * that loading has ended.
     */
    private fun reload() {
        freshManager()
        calls.clear()
        DualSpaceManager.load()
        assertTrue(TestHost.waitFor { "onSizeChange" in calls })
    }

    /**
     * The screen starts with 9 tiles on page 0 and 2 on page 1.
     */
    @Test
    fun editDeleteMoveLeaveAndReload() {
        val ctl = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup()
        val act = ctl.get()
        // These lambdas look the grids up again on every call, because the pager may rebuild its
        // pages after the data changes.
        val page0 = { page(act, 0)!! }
        val page1 = { page(act, 1)!! }
        // Loading runs asynchronously, so the test waits until both pages are filled.
        assertTrue(TestHost.waitFor { page(act, 0)?.childCount == 9 && page(act, 1)?.childCount == 2 })
        assertEquals("Notes", names(page0())[0])

        // long-press: edit mode, every tile wobbles with its delete button; a tap opens nothing
        page0().getChildAt(0).performLongClick()
        idle()
        assertTrue(DualSpaceManager.editMode)
        assertTrue((0 until 9).all { deleteShown(page0(), it) } && deleteShown(page1(), 0))
        // In edit mode, a tap on a tile must not start any activity.
        page1().performItemClick(page1().getChildAt(0), 0, 0)
        assertNull(shadowOf(act).nextStartedActivity)

        // delete Notes: it leaves for the select dialog; the "+" tile comes last, undeletable
        tile(page0(), 0).deleteButton.performClick()
        // The package leaves items asynchronously; idle then lets the grid redraw.
        assertTrue(TestHost.waitFor { "com.example.notes" !in packages() })
        idle()
        assertEquals("Calculator", names(page0())[0])
        // A deleted tile is not lost: it joins dialogCells, the list of tiles that can be added
        // back.
        assertTrue(DualSpaceManager.dialogCells.any { (it as Item).packageName == "com.example.notes" })
        // On page 1 the last default shows its delete button, and the "+" tile does not.
        assertEquals(listOf(true, false), (0 until 2).map { deleteShown(page1(), it) })

        // drag Calculator onto the third cell; a drag onto "+" moves nothing
        drag(act.findViewById(R.id.view_pager)!!, page0(), 0, 2)
        assertEquals(listOf("Weather", "Clock", "Calculator"), names(page0()).take(3))
        // Dropping page 1's tile onto "+" at cell 1 is refused, so FixedItem stays last.
        drag(page1(), page1(), 0, 1)
        assertTrue(DualSpaceManager.items.last() === FixedItem)

        // a tap on the background leaves edit mode; back then closes the screen
        act.findViewById<View>(R.id.frame_root)!!.performClick()
        idle()
        assertFalse(DualSpaceManager.editMode)
        assertFalse(deleteShown(page0(), 0))
        act.onBackPressed()
        assertTrue(act.isFinishing)

        // leaving saves the layout; the next start shows it again
        val shown = packages().filter { it != "" }
        // Taking the screen through pause, stop and destroy writes the layout; the deleted set is
        // stored as its string form.
        ctl.pause().stop().destroy()
        assertEquals("[com.example.notes]", saved().getString("del_packages"))
        // Memory is emptied here, so the second screen can only get this order from the file.
        freshManager()
        val next = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup().get()
        assertTrue(TestHost.waitFor { page(next, 0)?.childCount == 9 })
        assertEquals(shown, packages())
        assertEquals(listOf("Weather", "Clock", "Calculator"), names(page(next, 0)!!).take(3))
    }

    @Test
    fun loadAgainAndLeaveWhileLoadingAddTilesOnceAndSaveNothing() {
        // A layout in the current version format holding one cell and no deletions.
        val layout = """{"version_code":5,"del_packages":"[]","data":[{"model_type":3,"packagename":"c.cell","app_name":"Cell"}]}"""
        layoutFile().writeText(layout)
        listen()
        DualSpaceManager.load()
        DualSpaceManager.load() // the screen made again before the first load has ended
        DualSpaceManager.save() // then left: paused and closed
        // Clears the private listener field, so later callbacks reach no listener.
        field("listener").set(null, null)
        assertTrue(TestHost.waitFor { DualSpaceManager.items.isNotEmpty() })
        // The condition never holds, so this waits a fixed 500 ms. Any late second load or save
        // has that time to act before the checks run.
        TestHost.waitFor(500) { false }
        assertEquals(listOf("c.cell"), packages().filter { it != "" })
        // The file must be unchanged byte for byte, because the save made during loading wrote
        // nothing.
        assertEquals(layout, layoutFile().readText())
    }

    @Test
    fun everyTileKindSurvivesSaveAndLoadButPlus() {
        listen()
        val folder = FolderCell().apply { appInfo = info("f.folder", "/data/f.apk").apply { setLocalPriority(true) } }
        val download = DownloadItem().apply { appInfo = info("d.download", "http://h/d.png") }
        val cell = PackageCell().apply { packageName = "c.cell"; appName = "Cell" }
        val web = PackageItem().apply { packageName = "p.web"; appName = "Web"; qcmsdid = "4"; appIcon = "http://h/p.png"; browserUrl = "http://h/p" }
        DualSpaceManager.items.addAll(listOf(folder, download, cell, web, FixedItem))
        // Set by hand because the items were added directly rather than through load().
        field("loaded").setBoolean(null, true)
        DualSpaceManager.save()
        val data = saved().getJSONArray("data")
        // The four tile kinds are written as model_type 1 to 4, and "+" is not written at all.
        assertEquals(listOf(1, 2, 3, 4), (0 until data.length()).map { data.getJSONObject(it).getInt("model_type") })

        reload()
        val items = DualSpaceManager.items
        assertEquals(listOf(FolderCell::class, DownloadItem::class, PackageCell::class, PackageItem::class), items.map { it::class })
        // Both the folder tile and the download tile are cast to DownloadItem, so this passes only
        // if FolderCell is a DownloadItem.
        val (f, d) = items.take(2).map { (it as DownloadItem).appInfo!! }
        // Every field comes back as info() built it, including local priority true.
        assertEquals(listOf("f.folder", "/data/f.apk", "qf.folder", "nf.folder", "http://h/f.folder.apk", "1 MB", true), listOf(f.packageName, f.appIcon, f.qcmsdid, f.appName, f.downloadUrl, f.size, f.getLocalPriority()))
        assertEquals(listOf("d.download", "http://h/d.png", false), listOf(d.packageName, d.appIcon, d.getLocalPriority()))
        assertEquals("Cell", (items[2] as PackageCell).appName)
        val w = items[3] as PackageItem
        assertEquals(listOf("p.web", "Web", "4", "http://h/p.png", "http://h/p"), listOf(w.packageName, w.appName, w.qcmsdid, w.appIcon, w.browserUrl))
    }

    @Test
    fun deleteAndMoveRules() {
        listen()
        // A download at 40%, registered with the download manager, so the test can see that
        // deleting the tile cancels it.
        val notes = DownloadItem().apply { appInfo = info("com.example.notes", ""); networkType = NetworkType.ALL; selected = true }
        val task = notes.getDownloadInfo().apply { progress = 40f }
        notes.taskInfo = task
        ApkDownloadMgr.instance.tasks.add(task)
        val cell = PackageCell().apply { packageName = "c.cell"; appName = "Cell" }
        DualSpaceManager.items.addAll(listOf(cell, notes))
        field("loaded").setBoolean(null, true)

        // outside edit mode a delete request is a click; in edit mode "+" is never deleted
        Unlocker.requestUnlock(notes)
        // Unlocking enters edit mode; the request on "+" that follows acts as a plus-sign click,
        // not a delete.
        Unlocker.setUnlocked(true)
        Unlocker.requestUnlock(FixedItem)
        Unlocker.requestUnlock(notes)
        assertTrue(TestHost.waitFor { calls.any { it.startsWith("onPostUninstall") } })
        // The expected order is the click, the mode change, the "+" click, and then the removal
        // with Int arguments 0 and 1.
        assertEquals(listOf("onDownloadItemClicked", "onEditModeChanged", "onPlusSignClicked", "onPostUninstall 0 1"), calls)
        assertEquals(listOf(cell, FixedItem), DualSpaceManager.items)
        assertTrue(notes in DualSpaceManager.dialogCells && !notes.selected)
        // Deleting a tile that is downloading drops its task, marks the task removed and resets
        // its progress to 0.
        assertTrue(task !in ApkDownloadMgr.instance.tasks && task.status == DownloadStatus.removed && task.progress == 0f)
        // The tile gets a fresh task and network type NONE before it goes back to the dialog list.
        assertTrue(notes.taskInfo !== task && notes.networkType == NetworkType.NONE)

        // a layout of another version gets the defaults added, but not the deleted one
        DualSpaceManager.save()
        // Rewriting the file as version 4 makes the next load treat it as coming from another
        // version, so defaults are merged in.
        val older = saved().put("version_code", 4).toString()
        assertTrue(older.contains("com.example.notes"))
        layoutFile().writeText(older)
        reload()
        assertTrue("com.example.calculator" in packages() && "com.example.notes" !in packages())

        // a move stays within its page; "+" is not movable; a page made in edit mode takes drags
        val list = MutableList<Item>(11) { PackageCell().apply { packageName = "p$it" } }
        list.add(FixedItem)
        val page1 = GridAdapter(list, 9)
        // As list.drop(9) shows, positions count from index 9. Moving position 0 to 1 gives p10,
        // p9; a move to 3 lies beyond the three items there and changes nothing.
        page1.moveItem(0, 1)
        page1.moveItem(0, 3)
        assertEquals(listOf("p10", "p9", ""), list.drop(9).map { it.packageName })
        // Position 2 here is "+", which cannot be moved.
        assertFalse(page1.isItemMovable(2))
        DualSpaceManager.editMode = true
        // A page made while editMode is already true starts in edit mode, so it accepts drags at
        // once.
        assertTrue((FolderPagerAdapter().instantiateItem(FrameLayout(RuntimeEnvironment.getApplication()), 0) as DynamicGridView).isEditMode)
    }
}
