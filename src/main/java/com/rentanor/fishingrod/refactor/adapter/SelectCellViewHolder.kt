/*
 * Looks up a select-app cell's name, icon and check box once, so SelectAppAdapter reuses them on
 * recycled views and reads this holder back from the cell's tag.
 */
package com.rentanor.fishingrod.refactor.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.rentanor.fishingrod.R

class SelectCellViewHolder(cell: View) {
    val cellView: View = cell
    val appNameView: TextView
    val appIconView: ImageView
    val checkBox: CheckBox

    init {
        appNameView = cellView.findViewById(R.id.tv_app_name)
        appIconView = cellView.findViewById(R.id.img_app_icon)
        checkBox = cellView.findViewById(R.id.ck_select_app)
    }
}
