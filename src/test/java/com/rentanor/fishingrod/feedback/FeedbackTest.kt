/*
 * Tests the feedback screen against a mock server: reaching it from the launcher's menu, the local
 * checks that stop a submission, and how the server's retcode and earlier sends decide the
 * outcome. The dispatcher queues each /rank request together with its body, and answers every
 * request with the current retcode. The body is decrypted here to check what was sent, and the
 * token is checked against md5HexOfString of the body's md5Hex wrapped in a fixed prefix and
 * suffix. lastFeedback is reset before each test because it is kept across screens to spot
 * duplicates.
 */
package com.rentanor.fishingrod.feedback

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.TestHost
import com.rentanor.fishingrod.dualspace.LauncherFolderActivity
import com.rentanor.fishingrod.ext.*
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.Base64
import java.util.concurrent.*
import javax.crypto.*
import javax.crypto.spec.DESKeySpec

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val received = LinkedBlockingQueue<Pair<RecordedRequest, ByteArray>>()
    private var retcode = "0"
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // This field is static; if it were left set, the first submit of a test could count as a
        // duplicate.
        FeedbackActivity.lastFeedback = ""
        server = TestHost.server(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only /rank requests are queued; the body is read into bytes here, when the
                // request arrives.
                if (request.path.startsWith("/rank")) received.add(request to request.body.readByteArray())
                return MockResponse().setBody("{\"retcode\":\"$retcode\"}")
            }
        })
    }

    @After
    fun tearDown() = server.shutdown()

    private fun str(id: Int) = app.getString(id)

    private fun open() = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    private fun submit(activity: FeedbackActivity, text: String): String? {
        activity.content.setText(text)
        activity.submit.performClick()
        // Returns the latest toast, which may come from an earlier submit if this one showed none.
        return ShadowToast.getTextOfLatestToast()?.toString()
    }

    @Test
    fun feedbackFromLauncherReachesServer() {
        val launcher = Robolectric.buildActivity(LauncherFolderActivity::class.java).setup().get()
        launcher.more.performClick()
        // The menu is a popup window, and its feedback item starts FeedbackActivity.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.feedback)!!.performClick()
        // Builds the feedback screen from the intent the launcher started.
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        activity.contact.setText("me@example.org")
        submit(activity, "The tiles do not move")
        // A dialog with the send_feedBack message shows while the feedback is being sent.
        assertEquals(str(R.string.send_feedBack), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message)!!.text)

        // Waits up to 10 s for the upload to reach the server.
        val (request, body) = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals("uploadSstartMessage", request.requestUrl.queryParameter("action"))
        assertEquals(("SIGN_PREFIX_" + body.md5Hex() + "_SIGN_SUFFIX").md5HexOfString(), request.requestUrl.queryParameter("token"))
        // The body is DES/ECB with PKCS5 padding; the decrypted JSON holds a data object whose
        // fields are Base64.
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec("YOUR_DES_KEY".toByteArray())))
        val data = JSONObject(String(cipher.doFinal(body))).getJSONObject("data")
        val decode = { key: String -> String(Base64.getDecoder().decode(data.getString(key))) }
        assertEquals(listOf("The tiles do not move", "me@example.org"), listOf(decode("message"), decode("contact")))

        // Retcode 0 closes the screen and shows the success toast.
        assertTrue(TestHost.waitFor { activity.isFinishing })
        assertEquals(str(R.string.feedback_succ), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun submitChecksStopBeforeTheServer() {
        val activity = open()
        assertEquals(str(R.string.nofeedback), submit(activity, ""))
        // A six-character text gets feedback_lack_words with the count 4.
        assertEquals(app.getString(R.string.feedback_lack_words, 4), submit(activity, "too sh"))
        // A 201-character text gets the over-length hint.
        assertEquals(str(R.string.comment_editor_hint_6), submit(activity, "x".repeat(201)))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no network, the empty text still gets nofeedback, so the empty check runs before
        // the network check.
        assertEquals(str(R.string.nofeedback), submit(activity, ""))
        // "short" is shorter than "too sh", which failed the length check, yet it gets the network
        // error, so the network check runs before the length check.
        assertEquals(str(R.string.network_send_error), submit(activity, "short"))
        assertFalse(activity.isFinishing)
        activity.back.performClick()
        assertTrue(activity.isFinishing)
        // None of these submissions reached the server.
        assertEquals(0, received.size)
    }

    @Test
    fun onlyASentFeedbackCountsAsDuplicate() {
        // Retcode 1 is a failure and 0 a success; both close the screen, each with its own toast.
        for ((code, toast) in listOf("1" to R.string.feedbackfailed, "0" to R.string.feedback_succ)) {
            retcode = code
            val activity = open()
            submit(activity, "Please add folders")
            assertTrue(TestHost.waitFor { activity.isFinishing })
            assertEquals(str(toast), ShadowToast.getTextOfLatestToast())
        }
        // Only the successful send is remembered, so the third try is a duplicate and the second
        // was not; just 2 requests reached the server.
        assertEquals(str(R.string.dupfeedback), submit(open(), "Please add folders"))
        assertEquals(2, received.size)
    }
}
