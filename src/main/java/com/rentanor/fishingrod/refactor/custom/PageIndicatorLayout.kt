package com.rentanor.fishingrod.refactor.custom

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/**
 * A row of page dots, one per page of the attached ViewPager, the current page's dot marked. The
 * owner forwards the pager's page-change callbacks and calls [refresh] when the page count changes.
 */
class PageIndicatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    private var viewPager: ViewPager? = null
    private var indicatorClass: Class<out IndicatorPlugin> = IndicatorPlugin::class.java

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * A disabled indicator is hidden.
     */
    fun setIndicatorEnabled(enabled: Boolean): PageIndicatorLayout {
        visibility = if (enabled) VISIBLE else GONE
        return this
    }

    /**
     * The dot class, made through its (Context) constructor; dots already made are replaced.
     */
    fun setIndicatorClass(cls: Class<out IndicatorPlugin>): PageIndicatorLayout {
        indicatorClass = cls
        removeAllViews()
        refresh()
        return this
    }

    fun setViewPager(pager: ViewPager): PageIndicatorLayout {
        viewPager = pager
        refresh()
        return this
    }

    /**
     * Matches the dots to the pager's page count and marks its current page.
     */
    fun refresh() {
        val pager = viewPager ?: return
        val count = pager.adapter?.count ?: 0
        while (childCount > count) {
            removeViewAt(childCount - 1)
        }
        while (childCount < count) {
            val margin = (4 * resources.displayMetrics.density).toInt()
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.setMargins(margin, margin, margin, margin)
            addView(indicatorClass.getConstructor(Context::class.java).newInstance(context), params)
        }
        mark(pager.currentItem)
    }

    /**
     * While swiping, the mark goes to the page that fills more than half the pager.
     */
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        mark(if (positionOffset > 0.5f) position + 1 else position)
    }

    fun onPageSelected(position: Int) {
        mark(position)
    }

    /**
     * When the pager comes to rest the mark settles on its current page.
     */
    fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            viewPager?.let { mark(it.currentItem) }
        }
    }

    private fun mark(position: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == position
        }
    }
}
