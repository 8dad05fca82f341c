/*
 * Supplies shared grid-item behaviour: items start unselected and enabled, the delete button and
 * requestUnlock both go through DualSpaceManager.Unlocker, and equality and hashing use
 * packageName alone.
 */
package com.rentanor.fishingrod.refactor.item

import android.view.View
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder

abstract class BaseItem : Selectable, Item {
    override var selected = false

    override val enabled = true

    override fun bind(holder: GridCellHolder) {// bind the delete button's click listener
        holder.deleteButton.setOnClickListener(clickListener)
    }

    /**
     * Inside this lambda, this is the item, so the unlocker is handed the item whose delete button
     * was tapped.
     */
    private val clickListener = View.OnClickListener {
        DualSpaceManager.Unlocker.requestUnlock(this)
    }

    override fun requestUnlock() {
        DualSpaceManager.Unlocker.setUnlocked(true)
    }

    override fun equals(obj: Any?): Boolean {
        if (obj is BaseItem) {
            return packageName == obj.packageName
        }

        return super.equals(obj)
    }

    override fun hashCode(): Int = packageName.hashCode()
}
