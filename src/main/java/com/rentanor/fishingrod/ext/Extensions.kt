/*
 * Small helpers for strings, byte arrays, lists, ranges and booleans, including Base64, lowercase
 * hex and MD5 digests.
 */
package com.rentanor.fishingrod.ext

import android.util.Base64
import java.security.MessageDigest

fun String.toRegex():Regex {
    return Regex(this)
}
fun String.toBase64():String {
    return Base64.encodeToString(toByteArray(), Base64.NO_WRAP)!!
}
fun ByteArray.toHex():String {
    val result = StringBuilder()

    forEach {
        val octet = it.toInt()
        // Masking before the shift keeps negative bytes in 0..15. Byte -1 gives octet -1, so both
        // nibbles are 15 and the output is "ff".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append("${HEX_DIGITS[firstIndex]}")
        result.append(HEX_DIGITS[secondIndex])
    }

    return result.toString()
}
fun ByteArray.md5Hex():String {
    val digest = MessageDigest.getInstance("MD5")

    digest.update(this)

    return digest.digest().toHex()
}
fun String.md5HexOfString(): String {
    return toByteArray().md5Hex()
}
fun <E> MutableList<E>.removeAllMatching(fn:(E) -> Boolean):Boolean {
    return removeAll(filter(fn))
}

/**
 * Returns the nearest end when arg falls outside the range. (0L..10L).clamp(15) gives 10, and
 * clamp(-3) gives 0.
 */
fun LongRange.clamp(arg:Long):Long {
    return when {
        arg < this.first -> this.first
        arg > this.last -> this.last
        else -> arg
    }
}

/**
 * Runs fn only when the receiver is false.
 */
inline fun Boolean.unless(fn:() -> Unit) {
    if (!this) {
        fn()
    }
}

private val HEX_DIGITS = "0123456789abcdef".toCharArray()
