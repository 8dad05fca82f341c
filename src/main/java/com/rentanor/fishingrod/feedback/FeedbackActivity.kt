/*
 * Checks typed feedback and an optional contact, then sends them to the server in the background.
 * The submit handler runs local checks and shows a loading dialog before it calls sendFeedback.
 * sendFeedback builds a JSON payload and passes it to uploadMessage on a background thread.
 * uploadMessage encrypts and signs the payload through FeedbackCrypto and reports whether the
 * server accepted it. A callback records the text on success, then closes the dialog on the main
 * thread, shows the result and finishes the screen.
 */
package com.rentanor.fishingrod.feedback

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dialog.LoadingDialog
import com.rentanor.fishingrod.ext.lazyActivityView
import com.rentanor.fishingrod.ext.showToast
import com.rentanor.fishingrod.ext.showToastText
import com.rentanor.fishingrod.ext.toBase64
import com.rentanor.fishingrod.ext.toRegex
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.report.ServerRequester
import com.rentanor.fishingrod.report.ServerUrls
import com.rentanor.fishingrod.util.DeviceUtil
import com.rentanor.fishingrod.util.NetworkStatus
import com.rentanor.fishingrod.util.ThreadUtil
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

internal class FeedbackActivity : BaseActivity() {

    companion object{
        /**
         * Lives in the companion, so it is shared by every instance of this screen for the life of
         * the process. It is set only after a successful upload, so the same text can be resent
         * after a failure.
         */
        var lastFeedback: String = ""
    }

    val content: EditText by lazyActivityView()
    val contact: EditText by lazyActivityView()
    val submit: Button by lazyActivityView()
    val back: TextView by lazyActivityView()
    val dialog by lazy {
        LoadingDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        back.setOnClickListener {
            finish()
        }
        submit.setOnClickListener {
            val fContent = content.text.toString()
            val fContact = contact.text.toString()
            // The checks run in this order, so an empty message is reported before connectivity,
            // and the length limits are checked only when the device is online.
            if (fContent.isEmpty()) {
                showToast(R.string.nofeedback)
                return@setOnClickListener
            }
            if (!NetworkStatus.isConnected()) {
                showToast(R.string.network_send_error)
                return@setOnClickListener
            }
            if (fContent.length < 10) {
                // Asks for the missing characters: a 7-character message asks for 3 more.
                showToastText(getString(R.string.feedback_lack_words, 10 - content.length()))
                return@setOnClickListener
            }
            // Blocks only an exact repeat of the last successful send.
            if (fContent == lastFeedback) {
                showToast(R.string.dupfeedback)
                return@setOnClickListener
            }
            if (fContent.length > 200) {
                showToast(R.string.comment_editor_hint_6)
                return@setOnClickListener
            }
            // A failure to show the dialog is only logged, so the upload still goes ahead.
            try {
                dialog.setMessage(getString(R.string.send_feedBack))
                dialog.show()
            } catch (ignored: Throwable) {
                Logger.error("Lang", "ignored exception", ignored)
            }
            sendFeedback(fContent, fContact) {
                // The callback runs on the background thread, so the UI work below is posted to
                // the main thread.
                if (it) lastFeedback = fContent
                // Skips the dialog and views once the activity is gone, but the record above is
                // already updated.
                if (isDead()) return@sendFeedback
                ThreadUtil.runOnMainThread {
                    dialog.dismiss()
                    showToast(if (it) R.string.feedback_succ else R.string.feedbackfailed)
                    finish()
                }
            }
        }
    }

    /**
     * Makes a blocking HTTP call, so it must run off the main thread, as sendFeedback does. It
     * returns true only when the body parses as JSON with retcode "0". A missing body, a network
     * error or bad JSON all leave it false.
     */
    private fun uploadMessage(msg: String): Boolean {
        var ok = false
        try {
            val encrypted = FeedbackCrypto.encrypt(msg)
            // The token is computed from the same encrypted bytes that become the body.
            val url = "${ServerUrls.rankUrl}?action=uploadSstartMessage&token=${FeedbackCrypto.sign(encrypted)}"
            val body = RequestBody.create(
                FeedbackCrypto.mediaType,
                encrypted
            )
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            val response = ServerRequester.httpClient.newCall(request).execute()
            val responseBody = response.body()
            if (responseBody != null) {
                val json = JSONObject(responseBody.string())
                ok = json.optString("retcode") == "0"
            }
        } catch (t: Throwable) {
            Logger.error("Lang", "defaults with $ok", t)
        }
        return ok
    }

    /**
     * Builds the payload on the calling thread. It invokes fn with the upload result from a
     * background thread, not the main thread.
     */
    fun sendFeedback(
        message: String,
        contact: String,
        fn: ((Boolean) -> Unit)
    ) {
        // device details are not collected and are sent blank
        val infoKeys = "firmware_info screen_resolution cpu_core cpu_model cpu_freq cpu_hd gpu"
        var baseInfo = JSONObject()
        // The split yields seven keys, and each is given FeedbackCrypto.blank.
        for (key in infoKeys.split("\\s+".toRegex())) {
            baseInfo = baseInfo.put(key, FeedbackCrypto.blank)
        }
        // Contact, message, brand and model are Base64-encoded. sys_version is sent as is, and
        // app_version is a fixed 5.
        baseInfo = baseInfo.put("mid", DeviceUtil.getUid())
            .put("brand", Build.BRAND.toBase64())
            .put("model", Build.MODEL.toBase64())
            .put("app_version", 5)
            .put("sys_version", Build.VERSION.RELEASE)
            .put("contact", contact.toBase64())
            .put("message", message.toBase64())
        // Wraps everything as {"data": {...}}, and this string is what gets encrypted.
        val fields = JSONObject().put("data", baseInfo).toString()
        ThreadUtil.runInBackground {
            fn.invoke(uploadMessage(fields))
        }
    }
}
