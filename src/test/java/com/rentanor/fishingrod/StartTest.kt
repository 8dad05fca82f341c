/*
 * Checks that the splash screen, with no mock server started, still finishes and hands over to the
 * launcher folder screen. The main looper runs until the splash finishes or ten seconds pass.
 */
package com.rentanor.fishingrod

import com.rentanor.fishingrod.ad.SplashActivity
import com.rentanor.fishingrod.dualspace.LauncherFolderActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensLauncherWithNoServer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestHost.waitFor { splash.isFinishing }
        assertEquals(LauncherFolderActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
