package com.rentanor.fishingrod.refactor.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.GridView
import android.widget.ListAdapter

/**
 * A GridView whose cells can be reordered in edit mode: a drag that starts on a movable cell moves
 * that item into each movable cell the finger enters, through the adapter's moveItem.
 */
class DynamicGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = android.R.attr.gridViewStyle)
    : GridView(context, attrs, defStyleAttr) {

    var isEditMode = false
        private set

    /** Position of the item under the finger while a drag may be going on, else INVALID_POSITION. */
    private var dragPosition = INVALID_POSITION

    /** True once the current gesture has moved an item; its release is then no click. */
    private var dragged = false

    fun startEditMode() {
        isEditMode = true
    }

    fun stopEditMode() {
        isEditMode = false
        endDrag()
    }

    /**
     * The column count follows a [BaseDynamicGridAdapter].
     */
    override fun setAdapter(adapter: ListAdapter?) {
        super.setAdapter(adapter)
        if (adapter is BaseDynamicGridAdapter<*>) {
            numColumns = adapter.getColumnCount()
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEditMode) {
            return super.onTouchEvent(ev)
        }
        val gridAdapter = adapter as? BaseDynamicGridAdapter<*> ?: return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val position = pointToPosition(ev.x.toInt(), ev.y.toInt())
                dragged = false
                dragPosition = if (position != INVALID_POSITION && gridAdapter.isItemMovable(position)) position else INVALID_POSITION
                if (dragPosition != INVALID_POSITION) {
                    // Keeps the pager from taking the gesture as a page swipe.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragPosition != INVALID_POSITION) {
                val target = pointToPosition(ev.x.toInt(), ev.y.toInt())
                if (target != INVALID_POSITION && target != dragPosition && gridAdapter.isItemMovable(target)) {
                    if (!dragged) {
                        // The grid's own press, tap and long-press handling ends with the drag's start.
                        cancelGridTouch(ev)
                        dragged = true
                    }
                    gridAdapter.moveItem(dragPosition, target)
                    dragPosition = target
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragged = dragged
                endDrag()
                if (wasDragged) {
                    return true
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun cancelGridTouch(ev: MotionEvent) {
        val cancel = MotionEvent.obtain(ev)
        cancel.action = MotionEvent.ACTION_CANCEL
        super.onTouchEvent(cancel)
        cancel.recycle()
    }

    private fun endDrag() {
        dragPosition = INVALID_POSITION
        dragged = false
    }

    /**
     * Items were inserted from [position] on (the adapter is already notified): their cells fade in.
     */
    fun onItemAdded(position: Int) {
        post { fadeInFrom(position) }
    }

    /**
     * The item at [position] was removed (the adapter is already notified): the cells that moved up
     * into its place fade in.
     */
    fun onItemRemoved(position: Int) {
        post { fadeInFrom(position) }
    }

    private fun fadeInFrom(position: Int) {
        val first = Math.max(position, firstVisiblePosition) - firstVisiblePosition
        for (i in first until childCount) {
            val child = getChildAt(i)
            child.alpha = 0f
            child.animate().alpha(1f).setDuration(animationDuration).start()
        }
    }

    companion object {
        private const val animationDuration = 250L
    }
}
