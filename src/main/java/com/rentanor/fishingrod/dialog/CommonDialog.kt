/*
 * Builds a dialog whose layout is picked from an integer type code given at construction. The
 * constructors set the type first, then initViews inflates the matching layout, finds the message,
 * button and title views, and adjusts the title on narrow screens. Callers then fill in text,
 * visibility and click listeners, choosing a button by passing btnLeftId or btnRightId. Showing
 * never throws to the caller, and a back press notifies the optional listener before the default
 * handling.
 */
package com.rentanor.fishingrod.dialog

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.util.UISizeUtil

class CommonDialog : Dialog {

    private var titleView: TextView? = null
    private var messageView: TextView? = null
    lateinit var btnLeft: Button
    lateinit var btnRight: Button
    private var backListener: CommonDialog.BackPressListener? = null
    /**
     * Both the layout and the hidden right button depend on this value, so it must be set before
     * initViews runs. Any value not matched in initViews falls back to the normal layout.
     */
    private var dialogType: Int = typeDefault

    /**
     * styleId is stored as the dialog type code, while themeId is the theme passed to Dialog.
     */
    constructor(themeId: Int, styleId: Int, activityContext: Context) : super(activityContext, themeId) {
        this.dialogType = styleId
        initViews(activityContext)
    }


    /**
     * 使用默认主题的构造方式
     */
    constructor(context: Context) : super(context, R.style.dialog) {
        // dialogType keeps typeDefault here, so the normal layout is inflated.
        initViews(context)

    }

    constructor(context: Context, style: Int) : super(context, R.style.dialog) {
        this.dialogType = style
        initViews(context)

    }


    private fun initViews(context: Context) {
        if (dialogType == typeOneButton) {
            setContentView(R.layout.dialog_one_button)
        } else if (dialogType == typeAppDownload) {
            setContentView(R.layout.dialog_normal_app_download)
        } else if (dialogType == typeConfirm) {
            setContentView(R.layout.dailog_normal_confirm)
        } else if (dialogType == typeOneButtonTitle) {
            setContentView(R.layout.dialog_one_btn_with_title)
        } else {
            setContentView(R.layout.dialog_normal)
        }
        // The cast throws if the inflated layout has no view with this id, so every layout used
        // here must provide it. The same holds for both buttons below.
        messageView = findViewById<View>(R.id.dialog_factory_msg) as TextView


        btnLeft = findViewById<View>(R.id.btn_left) as Button
        btnRight = findViewById<View>(R.id.btn_right) as Button
        // The title is looked up without a cast, so a layout without tv_title leaves titleView
        // null, and both setTitle overrides then do nothing.
        titleView = findViewById(R.id.tv_title)

        val width = UISizeUtil.getScreenWidth(context)
        val pxToDp = UISizeUtil.pxToDp(context, width)

        // On screens 320 dp wide or narrower, the title gets margins of 40 left and right and 20
        // top and bottom. setMargins takes raw pixels, and the cast requires the title's parent to
        // be a LinearLayout.
        if (titleView != null && pxToDp <= 320) {
            val layoutParams = titleView!!.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(40, 20, 40, 20)
            titleView!!.layoutParams = layoutParams
        }

        // Types 5 and 6 fall through to the normal layout and differ from the default type only by
        // hiding the right button.
        if (dialogType == typeHideRightFirst || dialogType == typeHideRightSecond) {
            btnRight.visibility = View.GONE
        }
        // Outside touches no longer cancel the dialog, but back still does, because cancelable is
        // left unchanged.
        this.setCanceledOnTouchOutside(false)
    }

    /**
     * Forces the message view visible on every call, so the text appears even if the view was
     * hidden before.
     */
    fun showMessage(text: CharSequence) {
        messageView!!.visibility = View.VISIBLE
        messageView!!.text = text
    }

    fun showMessage(res: Int) {
        messageView!!.visibility = View.VISIBLE
        messageView!!.setText(res)
    }


    override fun setTitle(res: Int) {
        if (titleView != null) titleView!!.setText(res)
    }


    override fun setTitle(body: CharSequence?) {
        if (titleView != null) titleView!!.text = body
    }

    /**
     * btnId is compared with the two button ids. Any other id is silently ignored, and the same
     * rule applies to the other button methods.
     */
    fun setButtonText(btnId: Int, text: CharSequence) {
        if (btnId == btnLeftId) {
            btnLeft.text = text
        } else if (btnId == btnRightId) {
            btnRight.text = text
        }
    }

    fun setButtonText(btnId: Int, title: Int) {
        if (btnId == btnLeftId) {
            btnLeft.setText(title)
        } else if (btnId == btnRightId) {
            btnRight.setText(title)
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button gives up its space in the layout.
     */
    fun setButtonVisible(btnId: Int, visible: Boolean) {
        if (btnId == btnLeftId) {
            btnLeft.visibility = if (visible) View.VISIBLE else View.GONE
        } else if (btnId == btnRightId) {
            btnRight.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }


    fun setButtonListener(btnId: Int, listener: View.OnClickListener) {
        if (btnId == btnLeftId) {
            btnLeft.setOnClickListener(listener)
        } else if (btnId == btnRightId) {
            btnRight.setOnClickListener(listener)
        }
    }


    /**
     * Any exception from super.show() is only logged, so a failed show leaves the dialog hidden
     * without the caller knowing.
     */
    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            Log.e("DialogFactory", "", e)
        }

    }


    /**
     * The listener runs first, and then the default handling cancels the dialog if it is
     * cancelable.
     */
    override fun onBackPressed() {
        backListener?.onBack()
        super.onBackPressed()
    }

    interface BackPressListener {
        fun onBack()
    }

    companion object {
        /**
         * These ids serve as the selector keys for setButtonText, setButtonVisible and
         * setButtonListener.
         */
        val btnLeftId = R.id.btn_left
        val btnRightId = R.id.btn_right
        /**
         * Type codes accepted by the constructors. Codes not listed here get the normal layout.
         */
        val typeDefault = 1

        val typeHideRightFirst = 5
        val typeHideRightSecond = 6

        val typeOneButton = 8

        val typeAppDownload = 10

        val typeConfirm = 11

        val typeOneButtonTitle = 12

    }
}
