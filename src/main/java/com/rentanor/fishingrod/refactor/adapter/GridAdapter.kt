/*
 * Binds one page of the shared Item list into grid cells, turning page-local positions into list
 * indices through startPosition. Recycled cells keep a GridCellHolder in their tag. In edit mode,
 * items that are not FixedItem show a delete button and wobble. The item then binds its own name
 * and icon into the holder.
 */
package com.rentanor.fishingrod.refactor.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.refactor.item.FixedItem
import com.rentanor.fishingrod.refactor.item.Item

/**
 * Three columns with nine items per page give a 3 by 3 grid.
 */
class GridAdapter(dataSource: List<Item>, startPosition: Int) : PagedAdapter<Item>(App.instance(), dataSource, 3, startPosition) {

    private val inflater = LayoutInflater.from(App.instance())

    fun getItemAt(position: Int): Item {
        // With startPosition 9, cell 2 reads list index 11.
        return dataSource[startPosition + position]
    }

    override fun getItem(position: Int): Any? {
        return getItemAt(position)
    }

    override fun isItemMovable(position: Int): Boolean {
        // Only downloadable items can be dragged, narrowing PagedAdapter's rule that every item is
        // movable.
        return getItemAt(position).isDownloadable()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item: Item = getItemAt(position)
        Logger.error(logTag, "getView", position, item.packageName)
        val v: View
        val genericHolder: GridCellHolder
        if (convertView == null) {
            v = inflater.inflate(R.layout.layout_folder_item, parent, false)
            genericHolder = GridCellHolder(v)
            v.tag = genericHolder
        } else {
            v = convertView
            genericHolder = v.tag as GridCellHolder
        }

        // Fixed items can't be deleted, so they don't wobble in edit mode.
        if (DualSpaceManager.editMode && item !is FixedItem) {
            genericHolder.deleteButton.visibility = View.VISIBLE
            genericHolder.startWobble(position)
        } else {
            genericHolder.deleteButton.visibility = View.GONE
            genericHolder.stopWobble()
        }
        // The holder keeps the item it currently shows, set before bind.
        genericHolder.item = item
        item.bind(genericHolder)
        return v
    }

    companion object GridAdapterHelper {

        private val logTag = "GridAdapter"
    }
}
