package com.rentanor.fishingrod.refactor.custom

import android.widget.BaseAdapter

/**
 * Adapter of a [DynamicGridView]: holds the shown items and lets the grid reorder them by drag.
 */
abstract class BaseDynamicGridAdapter<T> : BaseAdapter() {
    protected val items = ArrayList<T>()

    /**
     * Replaces the shown items with a copy of [newItems].
     */
    fun set(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Whether the item at [position] may be dragged, or another item dropped on its cell.
     */
    open fun isItemMovable(position: Int): Boolean = true

    /**
     * Called by the grid when a dragged item crosses from cell [from] to cell [to].
     */
    open fun moveItem(from: Int, to: Int) {
        if (from in items.indices && to in items.indices) {
            ListMover.move(items, from, to)
            notifyDataSetChanged()
        }
    }

    /**
     * The grid shows this many columns.
     */
    abstract fun getColumnCount(): Int

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any? {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
