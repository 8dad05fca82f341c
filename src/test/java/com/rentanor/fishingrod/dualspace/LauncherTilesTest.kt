/*
 * Checks which tiles the dual-space launcher shows and where they come from: built-in defaults, a
 * saved layout file, apps installed in VirtualCore, and phone apps offered in the add dialog.
 * setUp resets the shared DualSpaceManager, forces an ARM ABI and registers three launchable phone
 * apps with the shadow package manager, one of them a system app. Each test starts
 * LauncherFolderActivity, which begins the load, and reads the result either from the grid tiles
 * or from the manager's item list. An x86 ABI instead makes the screen show a notice and close
 * without loading anything.
 */
package com.rentanor.fishingrod.dualspace

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lody.virtual.client.core.VirtualCore
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.TestHost
import com.rentanor.fishingrod.dialog.CommonDialog
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.item.FixedItem
import com.rentanor.fishingrod.refactor.item.Item
import com.rentanor.fishingrod.refactor.item.PackageCell
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class LauncherTilesTest {

    /**
     * A getter, so each access uses the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // An ARM ABI lets the screen load; an x86 value gets the unsupported notice instead.
        ShadowSystemProperties.override("ro.product.cpu.abi", "arm64-v8a")
        // The manager is one object for all methods of this class: start each test unloaded.
        DualSpaceManager.items.clear()
        DualSpaceManager.dialogCells.clear()
        DualSpaceManager.editMode = false
        // This field is private, so it is reached by reflection.
        DualSpaceManager::class.java.getDeclaredField("loading").apply { isAccessible = true }.set(null, false)
        (DualSpaceManager::class.java.getDeclaredField("deletedPackages").apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        // Phone apps: one to offer, one that already has a default tile, one system app.
        onPhone("com.example.phone", 0)
        onPhone("com.example.notes", 0)
        onPhone("com.example.system", ApplicationInfo.FLAG_SYSTEM)
    }

    @After
    fun tearDown() {
        // Uninstalls the package that virtualAppsGetTilesAndDialogListIsPruned installs, so its
        // tile does not show up in other tests.
        VirtualCore.get().uninstallPackage("com.example.virt")
    }

    @Test
    fun defaultTilesShowOnPagesOfNine() {
        val activity = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup().get()
        // Page 1 reaching 3 tiles marks the end of the load.
        assertTrue(TestHost.waitFor { names(activity, 1).size == 3 })
        // With 11 defaults, 9 fill page 0 and the other 2, plus the add tile, fill page 1.
        assertEquals(listOf("Notes", "Calculator", "Weather", "Clock", "Reader", "Gallery", "Tasks", "Music", "Chat"), names(activity, 0))
        assertEquals(listOf("News", "Games", app.getString(R.string.add_app)), names(activity, 1))
        assertEquals(2, activity.pageIndicator.childCount)
        activity.viewPager.currentItem = 1
        // The condition never holds, so this waits a fixed 300 ms for the page change to reach the
        // indicator.
        TestHost.waitFor(300) { false }
        assertFalse(activity.pageIndicator.getChildAt(0).isSelected)
        assertTrue(activity.pageIndicator.getChildAt(1).isSelected)
    }

    @Test
    fun savedLayoutWinsAndDeletedDefaultsStayOut() {
        // Three saved tiles, one each of model_type 2, 4 and 3.
        val saved = """{"model_type":2,"qcmsdid":"9","app_name":"Saved","packagename":"com.saved.dl","download_url":"http://127.0.0.1:8090/files/s.apk","app_icon":"","type":10},
            {"model_type":4,"qcmsdid":"2001","app_name":"News","packagename":"com.example.web.news","app_icon":"","browser_url":"https://www.example.com/news"},
            {"model_type":3,"packagename":"com.example.cell","app_name":"Cell"}"""
        // Written by this version (save writes version_code 5): the file alone gives the tiles.
        assertEquals(listOf("com.saved.dl", "com.example.web.news", "com.example.cell", ""),
                load("""{"version_code":5,"del_packages":"[]","data":[$saved]}"""))
        // Written by another version: defaults it lacks come back, except the deleted ones.
        setUp()
        // For version 4 the three saved tiles come first, then the missing defaults in default
        // order, then "+". Notes and chat are skipped because they were deleted, and news because
        // it is already saved.
        assertEquals(listOf("com.saved.dl", "com.example.web.news", "com.example.cell", "com.example.calculator",
                "com.example.weather", "com.example.clock", "com.example.reader", "com.example.gallery",
                "com.example.tasks", "com.example.music", "com.example.web.games", ""),
                load("""{"version_code":4,"del_packages":"[com.example.notes, com.example.chat]","data":[$saved]}"""))
    }

    @Test
    fun virtualAppsGetTilesAndDialogListIsPruned() {
        // The apk is a test resource stored next to this class.
        val apk = java.io.File(javaClass.getResource("virt.apk")!!.toURI()).path
        assertTrue(VirtualCore.get().installPackage(apk, 0).isSuccess)
        val pkgs = load(null)
        // The virtual app's tile goes after the defaults and before "+", and takes its label from
        // the apk.
        assertEquals(listOf("com.example.chat", "com.example.web.news", "com.example.web.games", "com.example.virt", ""), pkgs.takeLast(5))
        assertEquals("Virt", (DualSpaceManager.items[pkgs.size - 2] as PackageCell).appName)
        assertTrue(DualSpaceManager.items.last() === FixedItem)
        // Only the phone app without a tile is offered; its copy on the pager is not doubled.
        assertEquals(listOf("com.example.phone"), DualSpaceManager.dialogCells.map { (it as Item).packageName })
    }

    @Test
    fun x86DeviceGetsTheUnsupportedNoticeThenCloses() {
        ShadowSystemProperties.override("ro.product.cpu.abi", "x86")
        val activity = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup().get()
        // The cast fails if the latest dialog is anything other than the notice.
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.virtual_app_not_supported)))
        // The left button closes the screen; the wait allows up to 2 s for it.
        dialog.findViewById<View>(CommonDialog.btnLeftId)!!.performClick()
        assertTrue(TestHost.waitFor(2000) { activity.isFinishing })
        // Nothing was loaded on x86.
        assertTrue(DualSpaceManager.items.isEmpty())
    }

    /** Starts the screen on [file] as the saved layout (none when null); the loaded packages. */
    private fun load(file: String?): List<String> {
        // Mode 0 is MODE_PRIVATE, so the text replaces any earlier layout.
        if (file != null) app.openFileOutput("virtual_apps", 0).use { it.write(file.toByteArray()) }
        Robolectric.buildActivity(LauncherFolderActivity::class.java).setup()
        // The result of waitFor is ignored; on a timeout, the empty list makes the caller's
        // assertions fail.
        TestHost.waitFor { DualSpaceManager.items.isNotEmpty() }
        return DualSpaceManager.items.map { it.packageName }
    }

    private fun names(activity: LauncherFolderActivity, page: Int): List<String> {
        // A page that has not been made yet gives an empty list.
        val grid = activity.viewPager.findViewWithTag<ViewGroup>(page) ?: return emptyList()
        return (0 until grid.childCount).map { (grid.getChildAt(it).tag as GridCellHolder).appNameView.text.toString() }
    }

    /**
     * Collects the text of every TextView in the tree, depth first.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())

    private fun onPhone(pkg: String, flags: Int) {
        val info = ApplicationInfo().also { it.packageName = pkg; it.flags = flags; it.nonLocalizedLabel = pkg }
        // Registers the package as installed with the given flags; its label is the package name
        // itself.
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = pkg; it.applicationInfo = info })
        val activity = ActivityInfo().also { it.packageName = pkg; it.name = "$pkg.Main"; it.applicationInfo = info }
        // Also makes the package resolve the launcher intent, so it is listed among launchable
        // apps.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().also { it.activityInfo = activity })
    }
}
