/*
 * Holds the child views of one folder cell and drives its edit-mode wobble, an endlessly reversing
 * rotation between -2 and 2 degrees. A tag under R.id.dgv_wobble_tag on the root view marks a
 * running wobble, so repeated rebinds don't stack animators. stopWobble cancels the animator,
 * resets the angle and clears the tag.
 */
package com.rentanor.fishingrod.refactor.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.refactor.custom.CoverImageView
import com.rentanor.fishingrod.refactor.item.Item

class GridCellHolder(private val rootView: View) {
    val appNameView: TextView
    val appIconView: CoverImageView
    val deleteButton: ImageButton

    /**
     * Holds only the animator for the current wobble, and is null while the cell is still.
     */
    private var wobbleAnimator: ObjectAnimator? = null

    var item: Item? = null

    init {
        appNameView = rootView.findViewById(R.id.tv_app_name)
        appIconView = rootView.findViewById(R.id.img_app_icon)
        deleteButton = rootView.findViewById(R.id.btn_delete)
    }

    companion object WobbleSupport {
        val isPreLollipop: Boolean
            get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
    }

    // Neighbouring cells wobble in opposite directions.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    fun startWobble(position: Int) {
        // The tag check keeps a rebind in edit mode from starting a second animator on the same
        // view.
        if (rootView.getTag(R.id.dgv_wobble_tag) != true) {
            // With three columns, the cell below (position + 3) also has the other parity, so
            // vertical neighbours alternate as well.
            if (position % 2 == 0) {
                wobbleForward(rootView)
            } else {
                wobbleBackward(rootView)
            }
            rootView.setTag(R.id.dgv_wobble_tag, true)
        }
    }

    fun stopWobble() {
        if (wobbleAnimator != null) {
            wobbleAnimator!!.cancel()
            wobbleAnimator = null
        }
        // cancel leaves the view at its current angle, so rotation is reset by hand.
        rootView.rotation = 0f
        rootView.setTag(R.id.dgv_wobble_tag, false)
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun createWobbleAnimator(view: View): ObjectAnimator {
        // The software layer is set only on Lollipop and later, and the end listener restores
        // LAYER_TYPE_NONE, which also runs after cancel.
        if (!WobbleSupport.isPreLollipop) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        val oa = ObjectAnimator()
        // Each 180 ms sweep reverses, so one full back-and-forth takes 360 ms.
        oa.duration = 180
        oa.repeatMode = ValueAnimator.REVERSE
        oa.repeatCount = ValueAnimator.INFINITE
        oa.setPropertyName("rotation")
        oa.setTarget(view)
        oa.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.setLayerType(View.LAYER_TYPE_NONE, null)
            }
        })
        return oa
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun wobbleForward(view: View) {
        wobbleAnimator = createWobbleAnimator(view)
        wobbleAnimator?.setFloatValues(-2.0f, 2.0f)
        wobbleAnimator?.start()
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private fun wobbleBackward(view: View) {
        wobbleAnimator = createWobbleAnimator(view)
        wobbleAnimator?.setFloatValues(2.0f, -2.0f)
        wobbleAnimator?.start()
    }
}
