/*
 * Stand-in for the Tencent (GDT) ad SDK's splash ad. No network: on creation it puts a plain
 * placeholder view in the container, reports present, ticks down once a second and dismisses after
 * five seconds, or at once when the skip area is tapped.
 */
package com.qq.e.ads.splash

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The ad starts as soon as it is created. skipContainer is the host's skip view: a tap on it
 * dismisses the splash. fetchDelay is how long, in milliseconds, the host lets the SDK look for
 * an ad; the stand-in's ad is local and always ready within it.
 */
class SplashAD(
    activity: Activity,
    private val container: ViewGroup,
    private val skipContainer: View?,
    appId: String,
    posId: String,
    private val listener: SplashADListener,
    val fetchDelay: Int
) {

    companion object {
        /** How long the splash stays before it dismisses itself. */
        const val displayMillis = 5000L
    }

    private val handler = Handler(Looper.getMainLooper())

    private val placeholder = TextView(activity).apply {
        setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A))
        setTextColor(Color.WHITE)
        textSize = 20f
        gravity = Gravity.CENTER
        text = "Splash ad (stand-in)\n$appId / $posId"
    }

    private var endAt = 0L
    private var finished = false

    init {
        handler.post { present() }
    }

    private fun present() {
        container.addView(placeholder, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        placeholder.setOnClickListener { listener.onADClicked() }
        skipContainer?.setOnClickListener { dismiss() }
        endAt = SystemClock.uptimeMillis() + displayMillis
        listener.onADPresent()
        listener.onADExposure()
        handler.postDelayed({ tick() }, 1000)
    }

    /** Reports the time left each second; when none is left the splash dismisses. */
    private fun tick() {
        if (finished) return
        val remain = Math.max(0L, endAt - SystemClock.uptimeMillis())
        listener.onADTick(remain)
        if (remain == 0L) {
            dismiss()
        } else {
            handler.postDelayed({ tick() }, Math.min(1000L, remain))
        }
    }

    private fun dismiss() {
        if (finished) return
        finished = true
        handler.removeCallbacksAndMessages(null)
        skipContainer?.setOnClickListener(null)
        listener.onADDismissed()
    }
}
