package com.rentanor.fishingrod.refactor.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView that shows progress: the part not yet done, from the top down, is covered with a
 * dark shade. At 100 percent nothing is shaded.
 */
class CoverImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {

    private var donePercent = 100

    private val coverPaint = Paint().apply {
        color = 0x99000000.toInt()
        style = Paint.Style.FILL
    }

    /**
     * Values outside 0..100 are clamped. Example: 30 shades the top 70 % of the view.
     */
    fun setPercent(percent: Int) {
        val clamped = Math.max(0, Math.min(100, percent))
        if (clamped != donePercent) {
            donePercent = clamped
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (donePercent < 100) {
            val coverBottom = height * (100 - donePercent) / 100f
            canvas.drawRect(0f, 0f, width.toFloat(), coverBottom, coverPaint)
        }
    }
}
