/*
 * Converts between pixels and dp using the display density, rounding to the nearest value by
 * adding 0.5 before truncating: 3 px at density 2.0 gives 1.5 + 0.5, so 2 dp.
 */
package com.rentanor.fishingrod.util

import android.content.Context

object UISizeUtil {

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun pxToDp(context: Context, px: Int): Int {
        return (px / context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
