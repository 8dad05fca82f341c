/*
 * Stand-in for the Tencent (GDT) ad SDK's NativeExpressADView: a plain view showing a placeholder
 * ad text and a close control once render() is called.
 */
package com.qq.e.ads.nativ

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class NativeExpressADView(context: Context, adSize: ADSize,
                          private val listener: NativeExpressAD.NativeExpressADListener) : FrameLayout(context) {

    private var rendered = false
    private var exposed = false
    private var destroyed = false

    init {
        val density = resources.displayMetrics.density
        val width = if (adSize.width == ADSize.FULL_WIDTH) ViewGroup.LayoutParams.MATCH_PARENT else (adSize.width * density).toInt()
        val height = if (adSize.height == ADSize.AUTO_HEIGHT) ViewGroup.LayoutParams.WRAP_CONTENT else (adSize.height * density).toInt()
        layoutParams = ViewGroup.LayoutParams(width, height)
    }

    /**
     * Builds the ad's content and reports the render; the ad counts as exposed once it is both
     * rendered and on screen.
     */
    fun render() {
        if (destroyed || rendered) {
            return
        }
        val padding = (12 * resources.displayMetrics.density).toInt()
        val label = TextView(context)
        label.text = "Sponsored: a placeholder ad"
        label.setTextColor(Color.DKGRAY)
        label.setBackgroundColor(Color.WHITE)
        label.setPadding(padding, padding, padding, padding)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        label.setOnClickListener { listener.onADClicked(this) }

        val close = TextView(context)
        close.text = "Close"
        close.setTextColor(Color.GRAY)
        close.setPadding(padding, padding, padding, padding)
        addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        close.setOnClickListener { listener.onADClosed(this) }

        rendered = true
        listener.onRenderSuccess(this)
        reportExposure()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportExposure()
    }

    private fun reportExposure() {
        if (rendered && !exposed && !destroyed && isAttachedToWindow) {
            exposed = true
            listener.onADExposure(this)
        }
    }

    /**
     * Drops the ad's content; a destroyed view renders nothing more.
     */
    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
