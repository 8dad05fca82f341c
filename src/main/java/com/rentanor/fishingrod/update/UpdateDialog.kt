/*
 * Wraps the update prompt layout in a dialog that touches outside it cannot close. Callers set the
 * title, version and message text, then configure the two buttons. Each button dismisses the
 * dialog and then runs its optional listener.
 */
package com.rentanor.fishingrod.update

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.R

class UpdateDialog(activity: BaseActivity) : Dialog(activity, R.style.dialog) {

    private val titleView: TextView
    private val messageView: TextView
    private val versionView: TextView
    private val leftButton: Button
    private val rightButton: Button

    init {
        this.setContentView(R.layout.dialog_update_prompt)
        this.setCanceledOnTouchOutside(false)
        this.titleView = this.findViewById(R.id.tv_title) as TextView
        this.messageView = this.findViewById(R.id.dialog_factory_msg) as TextView
        this.versionView = this.findViewById(R.id.tv_version) as TextView
        this.leftButton = this.findViewById(R.id.btn_left) as Button
        this.rightButton = this.findViewById(R.id.btn_right) as Button
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setMessage(msg: String) {
        messageView.text = msg
    }

    fun setVersion(strVersion: String) {
        versionView.text = strVersion
    }

    /**
     * visibility is a View visibility constant. Any value other than VISIBLE also hides the shared
     * divider.
     */
    fun setLeftButton(visibility: Int,
                      btnText: String,
                      clickListener: View.OnClickListener?) {
        leftButton.visibility = visibility
        // Both button setters hide the same divider, so hiding either button removes it, and
        // showing a button later does not bring it back.
        if (visibility != View.VISIBLE) {
            this.findViewById<View>(R.id.divider).visibility = View.GONE
        }

        leftButton.text = btnText
        // Each call replaces the previous handler; with a null listener, the button only closes
        // the dialog.
        leftButton.setOnClickListener { v ->
            dismiss()
            clickListener?.onClick(v)
        }
    }

    fun setRightButton(visibility: Int,
                       btnText: String,
                       clickListener: View.OnClickListener?) {
        rightButton.visibility = visibility
        // Same divider rule as in setLeftButton.
        if (visibility != View.VISIBLE) {
            this.findViewById<View>(R.id.divider).visibility = View.GONE
        }

        rightButton.text = btnText
        rightButton.setOnClickListener { v ->
            dismiss()
            clickListener?.onClick(v)
        }
    }
}
