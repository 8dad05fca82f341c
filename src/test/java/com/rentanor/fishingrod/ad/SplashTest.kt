/*
 * Drives the splash screen against a mock server that answers the app's encrypted module requests.
 * Each test picks the ad source through src, then checks what the screen shows, the skip countdown
 * and when the launcher folder is entered. The server also records each stat request as
 * type/action and each module name it is asked for, in shared lists that tests read once
 * background work is done. advance moves the main looper's clock, so the ad's countdown runs
 * without real waiting.
 */
package com.rentanor.fishingrod.ad

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.rentanor.fishingrod.TestHost
import com.rentanor.fishingrod.crash.CrashReportExceptionHandler
import com.rentanor.fishingrod.dualspace.LauncherFolderActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /**
     * Tests write this state and the dispatcher reads it on server threads, so src is volatile and
     * the lists are copy-on-write.
     */
    companion object {
        /** mainSplash's src in the adConfig answer; null leaves the adConfig request unanswered. */
        @Volatile var src: String? = "baidu"
        val stats = CopyOnWriteArrayList<String>()
        val modules = CopyOnWriteArrayList<String>()
        lateinit var server: MockWebServer

        // Up before the app is created, so App.onCreate's update check reaches it too.
        @BeforeClass @JvmStatic fun startServer() {
            server = TestHost.server(object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Stat requests carry type and action as query parameters. They are stored as,
                    // say, operate/open and answered with an empty 200.
                    if (request.path.startsWith("/stat")) {
                        stats.add("${request.requestUrl.queryParameter("type")}/${request.requestUrl.queryParameter("action")}")
                        return MockResponse()
                    }
                    if (!request.path.startsWith("/intf")) return MockResponse().setResponseCode(404)
                    val asked = modulesOf(request)
                    modules.addAll(asked)
                    // A request whose modules do not include adConfig, such as one asking only for
                    // getUpdateConfig, gets an empty JSON object.
                    if ("adConfig" !in asked) return MockResponse().setBody("{}")
                    // With src null the socket stays silent, so the app's own time limit decides;
                    // noAdOrUnansweredConfigEntersLauncher relies on this.
                    val s = src ?: return MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
                    // The answer wraps the config in the adConfig module with errno 0, as in
                    // {"adConfig":{"errno":0,"msg":"ok","data":{"mainSplash":{"src":"baidu"}}}}.
                    val data = JSONObject().put("mainSplash", JSONObject().put("src", s))
                    return MockResponse().setBody(JSONObject().put("adConfig",
                            JSONObject().put("errno", 0).put("msg", "ok").put("data", data)).toString())
                }
            })
        }

        @AfterClass @JvmStatic fun stopServer() {
            server.shutdown()
        }

        /**
         * Takes the form field after data=, URL-decodes it, Base64-decodes it and DES-decrypts it
         * (ECB mode, PKCS5 padding, key from the string's bytes). It returns the keys of the
         * modules object in the decrypted JSON.
         */
        private fun modulesOf(request: RecordedRequest): List<String> {
            val data = URLDecoder.decode(request.body.readUtf8().substringAfter("data="), "UTF-8")
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(DESKeySpec("DES_KEY_PLACEHOLDER".toByteArray())))
            val json = JSONObject(String(cipher.doFinal(Base64.getDecoder().decode(data))))
            return json.getJSONObject("modules").keys().asSequence().toList()
        }
    }

    /**
     * Moves the main looper's clock forward and runs the tasks due in that span, so countdown
     * ticks posted with delays fire at once.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Entered means the splash is finishing and the next activity it started is the launcher
     * folder. That activity is only peeked, so the queue is left as it is.
     */
    private fun launcherStarted(splash: SplashActivity) = splash.isFinishing &&
            shadowOf(splash).peekNextStartedActivity()?.component?.className == LauncherFolderActivity::class.java.name

    @Test
    fun startShowsBaiduSplashAndSkipEntersLauncher() {
        src = "baidu"
        stats.clear()
        val app = RuntimeEnvironment.getApplication()
        // By the time the app exists, the crash handler is already the default uncaught-exception
        // handler.
        assertSame(CrashReportExceptionHandler.instance, Thread.getDefaultUncaughtExceptionHandler())
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The ad view reaches container from background loading, hence the wait. Once it is there,
        // the intrinsic splash is hidden and the countdown reads 5.
        assertTrue(TestHost.waitFor(5000) { splash.container.childCount > 0 })
        assertEquals(View.INVISIBLE, splash.intrinsic.visibility)
        assertEquals("Skip 5", splash.skip.text.toString())
        // One second of looper time lowers the count by one.
        advance(1)
        assertEquals("Skip 4", splash.skip.text.toString())

        // back is swallowed
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(splash.isFinishing)

        // The click on the ad view is what the splash_main_click stat below expects. The skip then
        // enters the launcher at once.
        splash.container.getChildAt(0).performClick()
        splash.skip.performClick()
        assertTrue(launcherStarted(splash))
        // the ad's own end after the skip opens nothing more
        shadowOf(splash).nextStartedActivity
        // The started activity was already taken off the queue above, so null after six more
        // seconds means the ad's own end started nothing.
        advance(6)
        assertNull(shadowOf(splash).nextStartedActivity)

        // Stats and module requests go out in the background, so they are awaited. getUpdateConfig
        // comes from App.onCreate's update check.
        assertTrue(TestHost.waitFor(5000) {
            stats.containsAll(listOf("operate/open", "ad/splash_main_load", "ad/splash_main_show", "ad/splash_main_click"))
                    && modules.containsAll(listOf("getUpdateConfig", "adConfig"))
        })
    }

    @Test
    fun gateEntersOnlyOnceAdIsOverAndActivityResumed() {
        // ad over before the first resume
        src = "baidu"
        // The activity is created and started but never resumed, so the ad runs out and nothing is
        // entered until resume.
        val created = Robolectric.buildActivity(SplashActivity::class.java).create().start()
        assertTrue(TestHost.waitFor(5000) { created.get().container.childCount > 0 })
        advance(6)
        assertFalse(launcherStarted(created.get()))
        created.resume()
        assertTrue(launcherStarted(created.get()))

        // ad over while paused: nothing opens in the background, the resume enters
        src = "tengxun"
        val paused = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(TestHost.waitFor(5000) { paused.get().container.childCount > 0 })
        // With this source the count still reads 5 after one second of looper time.
        advance(1)
        assertEquals("Skip 5", paused.get().skip.text.toString())
        // A pause before the ad ends holds the entry back until the next resume.
        paused.pause()
        advance(6)
        assertFalse(launcherStarted(paused.get()))
        paused.resume()
        assertTrue(launcherStarted(paused.get()))

        // paused and resumed before the ad is over: the ad's end enters
        val resumed = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(TestHost.waitFor(5000) { resumed.get().container.childCount > 0 })
        // A pause and resume while the ad still runs enters nothing; the entry waits for the ad's
        // end.
        resumed.pause().resume()
        assertFalse(launcherStarted(resumed.get()))
        advance(6)
        assertTrue(launcherStarted(resumed.get()))
    }

    @Test
    fun noAdOrUnansweredConfigEntersLauncher() {
        // "none" on the server gives an empty src: no ad
        src = ""
        // An empty src gives no ad: container stays empty, the intrinsic splash stays visible, and
        // the launcher is entered without moving the clock.
        val noAd = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(TestHost.waitFor(5000) { launcherStarted(noAd) })
        assertEquals(0, noAd.container.childCount)
        assertEquals(View.VISIBLE, noAd.intrinsic.visibility)

        // an unanswered request gives up after 3 s
        src = null
        // Real time is measured because the config request hangs. The splash has to wait about
        // three seconds before it gives up (2900 ms allows for clock slack), and AdLoader.config
        // stays null.
        val started = System.currentTimeMillis()
        val stalled = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(TestHost.waitFor(6000) { launcherStarted(stalled) })
        assertTrue(System.currentTimeMillis() - started >= 2900)
        assertNull(AdLoader.config)
    }
}
