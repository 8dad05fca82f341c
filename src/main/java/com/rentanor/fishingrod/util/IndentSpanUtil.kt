/*
 * Wraps text in a span that indents its first line by firstLineMargin pixels and every later line
 * by restLineMargin.
 */
package com.rentanor.fishingrod.util

import android.text.SpannableString
import android.text.style.LeadingMarginSpan

object IndentSpanUtil {

    fun createIndentedText(text: String, firstLineMargin: Int, restLineMargin: Int): SpannableString {
       return SpannableString(text).apply {
            setSpan(LeadingMarginSpan.Standard(firstLineMargin, restLineMargin), 0, text.length, 0)
        }
    }
}
