/*
 * Shows a modal loading dialog with a spinning icon and an optional message. The spin starts on
 * every show and is cleared on dismiss. The dialog cannot be closed by back, by touching outside,
 * or by cancel, so only code calling dismiss() can close it.
 */
package com.rentanor.fishingrod.dialog

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.ext.lazyDialogView

class LoadingDialog(ctx: Context) : Dialog(ctx, R.style.dialog) {

    // Views are resolved through the delegate from the property names
    private val icon: ImageView by lazyDialogView()
    private val message: TextView by lazyDialogView()

    init {
        setContentView(R.layout.dialog_loading)

        // This comes after setContentView so that the icon exists in the dialog's content.
        icon.setBackgroundResource(R.drawable.ev_comment_loading)

        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    private fun startRotation() {
        // The pivot is the icon's center, at half its own width and height. The icon turns once
        // every 1000 ms at constant speed and keeps repeating until dismiss clears it.
        val ra = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 1000
            repeatMode = Animation.RESTART
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
        icon.startAnimation(ra)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Consuming back means the only way to close the dialog is dismiss().
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun dismiss() {
        icon.clearAnimation()
        super.dismiss()
    }

    override fun show() {
        super.show()
        // The rotation starts after super.show(), so each show restarts the spin that dismiss
        // stopped.
        startRotation()
    }

    fun setMessage(text: String) {
        message.text = text
    }
}
