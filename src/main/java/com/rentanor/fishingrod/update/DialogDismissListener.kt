/*
 * When a dialog is dismissed and its update has mustUpdate set, finishes the activity unless
 * isDead() returns true.
 */
package com.rentanor.fishingrod.update

import android.content.DialogInterface
import com.rentanor.fishingrod.BaseActivity

class DialogDismissListener(private val updateInfo: UpdateInfo, private val activity: BaseActivity) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        if (updateInfo.mustUpdate && !activity.isDead()) {
            activity.finish()
        }
    }
}
