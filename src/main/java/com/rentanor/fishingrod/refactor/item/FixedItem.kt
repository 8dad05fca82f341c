package com.rentanor.fishingrod.refactor.item

import com.bumptech.glide.Glide
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder

/**
 * The "+" tile at the end of the grid. Its click asks for the select dialog; it can't be moved or
 * deleted and is never written to the saved file.
 */
object FixedItem : Item {
    override val packageName = ""

    /**
     * Always true; outside edit mode the click goes to the unlocker, which asks for the dialog.
     */
    override fun isClickable() = true.apply { if (!DualSpaceManager.editMode) DualSpaceManager.Unlocker.requestUnlock(FixedItem) }

    override fun isDownloadable() = false

    override fun requestUnlock() {
        DualSpaceManager.Unlocker.setUnlocked(true)
    }

    override fun bind(holder: GridCellHolder) {
        holder.appNameView.setText(R.string.add_app)
        // A recycled cell may still be waiting for an icon of another tile.
        Glide.clear(holder.appIconView)
        holder.appIconView.setImageResource(R.drawable.ic_add_app)
        holder.appIconView.setPercent(100)
    }

    override fun toJson(): org.json.JSONObject? = null
}
