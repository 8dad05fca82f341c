package com.rentanor.fishingrod.feedback

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import b.q
import b.z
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
import org.json.JSONObject

internal class FeedbackActivity : BaseActivity() {

    companion object{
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
            if (fContent.isEmpty()) {
                showToast(R.string.nofeedback)
                return@setOnClickListener
            }
            if (!NetworkStatus.instance.available) {
                showToast(R.string.network_send_error)
                return@setOnClickListener
            }
            if (fContent.length < 10) {
                showToastText(getString(R.string.feedback_lack_words, 10 - content.length()))
                return@setOnClickListener
            }
            if (fContent == lastFeedback) {
                showToast(R.string.dupfeedback)
                return@setOnClickListener
            }
            if (fContent.length > 200) {
                showToast(R.string.comment_editor_hint_6)
                return@setOnClickListener
            }
            try {
                dialog.setMessage(getString(R.string.send_feedBack))
                dialog.show()
            } catch (ignored: Throwable) {
                Logger.instance.error("Lang", "ignored exception", ignored)
            }
            sendFeedback(fContent, fContact) {
                if (destroyed) return@sendFeedback
                ThreadUtil.instance.runOnMainThread {
                    dialog.dismiss()
                    showToast(if (it) R.string.feedback_succ else R.string.feedbackfailed)
                    finish()
                }
            }
        }
    }

    private fun uploadMessage(msg: String): Boolean {
        var ok = false
        try {
            val encrypted = FeedbackCrypto.encrypt(msg)
            val url = "${ServerUrls.instance.rankUrl}?action=uploadSstartMessage&token=${FeedbackCrypto.sign(encrypted)}"
            val body = q.a(
                FeedbackCrypto.mediaType,
                encrypted
            )
            val request = z.a()
                .a(url)
                .a(body)
                .b()
            val responseBuilder = ServerRequester.instance.httpClient.a(request).a()
            val response = responseBuilder.f()
            if (response != null) {
                val json = JSONObject(response.e())
                ok = json.optString("retcode") == "0"
            }
        } catch (t: Throwable) {
            Logger.instance.error("Lang", "defaults with $ok", t)
        }
        return ok
    }

    fun sendFeedback(
        message: String,
        contact: String,
        fn: ((Boolean) -> Unit)
    ) {
        // device details are not collected and are sent blank
        val infoKeys = "firmware_info screen_resolution cpu_core cpu_model cpu_freq cpu_hd gpu"
        var baseInfo = JSONObject()
        for (key in infoKeys.split("\\s+".toRegex())) {
            baseInfo = baseInfo.put(key, FeedbackCrypto.blank)
        }
        baseInfo = baseInfo.put("mid", DeviceUtil.instance.uid)
            .put("brand", Build.BRAND.toBase64())
            .put("model", Build.MODEL.toBase64())
            .put("app_version", 5)
            .put("sys_version", Build.VERSION.RELEASE)
            .put("contact", contact.toBase64())
            .put("message", message.toBase64())
        val fields = JSONObject().put("data", baseInfo).toString()
        ThreadUtil.instance.runInBackground {
            fn.invoke(uploadMessage(fields))
        }
    }
}
