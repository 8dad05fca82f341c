/*
 * Splits DualSpaceManager.items into pages of nine cells, with one DynamicGridView per page backed
 * by a GridAdapter over that page's slice of the shared list. Grid views and adapters are cached
 * by page position in SparseArrays, so a revisited page refreshes its existing adapter instead of
 * being inflated again. Click handlers map a cell back to its list index as page times nine plus
 * cell. setEditMode writes the shared flag, toggles every cached grid, then notifies, and
 * POSITION_NONE makes the pager rebuild each page.
 */
package com.rentanor.fishingrod.refactor.adapter

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.refactor.custom.DynamicGridView
import android.util.SparseArray

class FolderPagerAdapter : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(App.instance())
    private val gridViews = SparseArray<DynamicGridView>()
    private val adapters = SparseArray<PagedAdapter<*>>()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page,
     * which is how edit mode and reordering reach pages already on screen.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    // Number of pages, the last one possibly partly filled.
    override fun getCount(): Int {
        // For example, 20 items give 20 / 9 = 2 plus (2 + 8) / 9 = 1, so 3 pages; 18 items give 2
        // + 8 / 9 = 2; 0 items give 0.
        return DualSpaceManager.items.size / DEFAULT_ITEM_COUNT_PER_PAGE +
                (DualSpaceManager.items.size % DEFAULT_ITEM_COUNT_PER_PAGE + DEFAULT_ITEM_COUNT_PER_PAGE - 1) / DEFAULT_ITEM_COUNT_PER_PAGE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A cached page is reused, and refresh() re-slices its part of the list because items may
        // have moved since it was built.
        var v = gridViews.get(position) as DynamicGridView?
        if (v != null) {
            (v.adapter as PagedAdapter<*>).refresh()
        } else {
            v = inflater.inflate(R.layout.item_grid_folder, container, false) as DynamicGridView
            gridViews.put(position, v)

            // The slice starts at position * 9, so page 2 shows list indices 18 to 26.
            val adapter = GridAdapter(DualSpaceManager.items, position * DEFAULT_ITEM_COUNT_PER_PAGE)
            v.setOnItemClickListener { parent, view, pos, id ->
                val item = DualSpaceManager.getItem(position * DEFAULT_ITEM_COUNT_PER_PAGE + pos)
                item.isClickable()
            }
            v.setOnItemLongClickListener { parent, view, pos, id ->
                Logger.debug(TAG, "onItemLongClick() called with: parent = [$parent], view = [$view], pos = [$pos], id = [$id]")
                // Page 1, cell 4 maps to index 13 in DualSpaceManager.items.
                val index = position * DEFAULT_ITEM_COUNT_PER_PAGE + pos
                val item = DualSpaceManager.items[index]
                item.requestUnlock()
                // Returning true consumes the long click.
                return@setOnItemLongClickListener true
            }
            v.adapter = adapter
            v.tag = position
            // A page made while edit mode is already on starts in it, so its tiles can be dragged.
            if (DualSpaceManager.editMode) {
                v.startEditMode()
            }
            adapters.put(position, adapter)
        }
        container.addView(v)
        return v
    }

    fun setEditMode(editMode: Boolean) {
        // Set before notifyDataSetChanged, because GridAdapter.getView reads editMode when the
        // pages rebind.
        DualSpaceManager.editMode = editMode
        // Cached grids are read by keys 0 to size - 1, and each one starts or stops drag editing.
        for (i in 0 until gridViews.size()) {
            if (editMode) {
                gridViews.get(i).startEditMode()
            } else {
                gridViews.get(i).stopEditMode()
            }
        }
        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "FolderPagerAdapter"
        /**
         * Also caps PagedAdapter.getCount, so each page holds at most nine cells.
         */
        const val DEFAULT_ITEM_COUNT_PER_PAGE = 9
    }

}
