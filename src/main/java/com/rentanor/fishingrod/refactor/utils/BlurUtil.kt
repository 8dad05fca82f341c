package com.rentanor.fishingrod.refactor.utils

import android.content.Context
import android.graphics.Bitmap

object BlurUtil {

    /**
     * Returns a blurred copy of [bitmap], or null for a null or empty bitmap. [radius] is clamped to
     * 1..25 and blurs like a Gaussian of sigma 0.4 * radius + 0.6, made of three box-blur passes
     * each way in plain Kotlin. [context] is not needed by this blur.
     */
    fun blur(context: Context, bitmap: Bitmap?, radius: Float): Bitmap? {
        if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
            return null
        }
        val w = bitmap.width
        val h = bitmap.height
        val sigma = 0.4 * Math.max(1f, Math.min(25f, radius)) + 0.6
        // Three boxes of half-width b have the variance ((2b + 1)^2 - 1) / 4 of the Gaussian.
        val box = Math.max(1, Math.round((Math.sqrt(4 * sigma * sigma + 1) - 1) / 2).toInt())

        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val buffer = IntArray(w * h)
        for (pass in 0 until 3) {
            boxBlur(pixels, buffer, w, h, box, 1, w)
            boxBlur(buffer, pixels, h, w, box, w, 1)
        }

        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(pixels, 0, w, 0, 0, w, h)
        return result
    }

    /**
     * Averages each pixel with the [box] pixels on either side along one direction: [length]
     * pixels per line, [step] apart, lines starting [lineStep] apart; edge pixels are repeated.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, length: Int, lines: Int, box: Int, step: Int, lineStep: Int) {
        val window = 2 * box + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            var a = 0
            var r = 0
            var g = 0
            var b = 0
            for (k in -box..box) {
                val p = src[start + clamp(k, length) * step]
                a += p ushr 24
                r += (p shr 16) and 0xFF
                g += (p shr 8) and 0xFF
                b += p and 0xFF
            }
            for (i in 0 until length) {
                dst[start + i * step] = ((a / window) shl 24) or ((r / window) shl 16) or ((g / window) shl 8) or (b / window)
                val out = src[start + clamp(i - box, length) * step]
                val inp = src[start + clamp(i + box + 1, length) * step]
                a += (inp ushr 24) - (out ushr 24)
                r += ((inp shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                g += ((inp shr 8) and 0xFF) - ((out shr 8) and 0xFF)
                b += (inp and 0xFF) - (out and 0xFF)
            }
        }
    }

    private fun clamp(index: Int, length: Int): Int {
        return if (index < 0) 0 else if (index >= length) length - 1 else index
    }
}
