/*
 * The base adapter's copy of a page slice is filled by set() at construction and again on refresh.
 * Moves write through to the shared dataSource at offset indices, so every page sees the new
 * order.
 */
package com.rentanor.fishingrod.refactor.adapter

import android.content.Context
import com.rentanor.fishingrod.refactor.custom.BaseDynamicGridAdapter
import com.rentanor.fishingrod.refactor.custom.ListMover

/**
 * Shows a page of at most 9 items of [dataSource], beginning at [startPosition].
 */
abstract class PagedAdapter<T>(private val context: Context,
                      val dataSource: List<T>,
                      private val columnCount: Int,
                      protected val startPosition: Int
) : BaseDynamicGridAdapter<T>() {


    init {
        // getCount here reads dataSource and startPosition, so the slice is sized correctly during
        // construction.
        resetPage()
    }

    fun refresh() {
        clear()
        resetPage()
    }

    private fun resetPage() {
        set(dataSource.subList(startPosition, startPosition + count))
    }

    override fun isItemMovable(position: Int) = true

    override fun moveItem(from: Int, to: Int) {
        if (isValidPosition(to) && isValidPosition(from)) {
            // With startPosition 9, moving cell 0 to cell 2 moves list index 9 to 11.
            ListMover.move(dataSource, startPosition + from, startPosition + to)
            notifyDataSetChanged()
        }
    }

    private fun isValidPosition(position: Int): Boolean {
        return position in 0 .. count - 1
    }

    override fun getCount(): Int {
        // With 20 items and start 18 this gives min(9, 2) = 2, and a start past the end gives 0.
        return Math.min(FolderPagerAdapter.DEFAULT_ITEM_COUNT_PER_PAGE, Math.max(0, dataSource.size - startPosition))
    }

    override fun getColumnCount(): Int {
        return columnCount
    }
}
