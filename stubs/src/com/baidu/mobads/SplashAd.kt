/*
 * Stand-in for the Baidu ad SDK's splash ad. No network: on creation it puts a plain placeholder
 * view in the container, reports present, counts its label down and dismisses after five seconds.
 */
package com.baidu.mobads

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/**
 * The ad starts as soon as it is created. clickable says whether taps on the placeholder are
 * reported through onAdClick.
 */
class SplashAd(
    activity: Activity,
    private val container: ViewGroup,
    private val listener: SplashAdListener,
    private val adId: String,
    private val clickable: Boolean
) {

    companion object {
        /** How long the splash stays before it dismisses itself. */
        const val displaySeconds = 5
    }

    private val handler = Handler(Looper.getMainLooper())

    private val placeholder = TextView(activity).apply {
        setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32))
        setTextColor(Color.WHITE)
        textSize = 20f
        gravity = Gravity.CENTER
    }

    private var destroyed = false

    init {
        handler.post { present() }
    }

    private fun present() {
        if (destroyed) return
        container.addView(placeholder, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        if (clickable) {
            placeholder.setOnClickListener { listener.onAdClick() }
        }
        listener.onAdPresent()
        tick(displaySeconds)
    }

    /** Shows the seconds left; at 0 the splash dismisses. */
    private fun tick(secondsLeft: Int) {
        if (destroyed) return
        if (secondsLeft <= 0) {
            listener.onAdDismissed()
            return
        }
        placeholder.text = "Splash ad (stand-in)\n$adId\n$secondsLeft"
        handler.postDelayed({ tick(secondsLeft - 1) }, 1000)
    }

    /** Stops the countdown and takes the placeholder out of the container; no later callbacks. */
    fun destroy() {
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        container.removeView(placeholder)
    }
}
