package com.rentanor.fishingrod.refactor.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * One page dot of a [PageIndicatorLayout]: solid white when it is the current page (the view is
 * selected), faint otherwise. Subclasses need a (Context) constructor.
 */
open class IndicatorPlugin(context: Context) : View(context) {

    private val dotSize = (8 * resources.displayMetrics.density).toInt()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(dotSize, dotSize)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = if (isSelected) currentColor else otherColor
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint)
    }

    companion object {
        private const val currentColor = 0xFFFFFFFF.toInt()
        private const val otherColor = 0x66FFFFFF
    }
}
