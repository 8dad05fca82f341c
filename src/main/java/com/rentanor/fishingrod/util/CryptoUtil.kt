/*
 * Hashes text or bytes to MD5 hex strings, encrypts data with a DES key, and Base64-encodes bytes.
 * md5String encodes text as UTF-8 and passes it to md5Bytes, which digests it and formats it
 * through toHex. desEncrypt builds its key and cipher from the names held in CipherConstants.
 * Failures are logged and turned into an empty string or null rather than thrown, so callers must
 * check for those results.
 */
package com.rentanor.fishingrod.util

import android.util.Base64
import com.rentanor.fishingrod.logging.Logger
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object CryptoUtil {

    private val tag = CryptoUtil::class.java.simpleName

    private const val charsetName = "UTF-8"

    private const val digestAlgorithm = "MD5"

    fun md5String(string: String, upper: Boolean = false): String {
        try {
            val buff = string.toByteArray(Charset.forName(charsetName))
            return md5Bytes(buff, upper)
        } catch (t: Throwable) {
            Logger.debug(tag, t)
        }
        return ""
    }

    fun md5Bytes(buff: ByteArray, upper: Boolean = false): String {
        return try {
            val messageDigest = MessageDigest.getInstance(digestAlgorithm)
            messageDigest.update(buff)
            val hash = messageDigest.digest()

            //returns the hash as a hexadecimal string
            var hex = toHex(hash)

            //make all chars uppercase if necessary
            if (upper) {
                hex = hex.toUpperCase()
            }

            hex
        } catch (t: Throwable) {
            Logger.debug(tag, t)
            ""
        }
    }

    private fun toHex(hash: ByteArray): String {
        val sbBuilder = StringBuilder()
        // Masking with 0xFF makes each signed byte non-negative, so -1 becomes 255 and prints as
        // ff rather than as a sign-extended int.
        val vals = hash.indices.map { Integer.toHexString(hash[it].toInt() and 0xFF) }

        for (hex in vals) {
            // toHexString drops leading zeros, so a byte of 0x0A gives a and is padded to 0a; a
            // 16-byte MD5 digest thus yields 32 characters.
            if (hex.length == 1) {
                sbBuilder.append("0").append(hex)
            } else {
                sbBuilder.append(hex)
            }
        }
        return sbBuilder.toString()
    }


    fun desEncrypt(data: String, key: String): ByteArray? {
        return desEncrypt(data.toByteArray(), key)
    }

    fun desEncrypt(data: ByteArray, key: String): ByteArray? {
        return try {
            // DESKeySpec uses the first 8 bytes of the key's encoding and throws if there are
            // fewer, which the catch below turns into a null result.
            val desKeySpec = DESKeySpec(key.toByteArray())
            val factory = SecretKeyFactory.getInstance(CipherConstants.CipherValues.algorithm)
            val securekey = factory.generateSecret(desKeySpec)

            val cipher = Cipher.getInstance(CipherConstants.CipherValues.transformation)
            cipher.init(Cipher.ENCRYPT_MODE, securekey)
            cipher.doFinal(data)
        } catch (t: Throwable) {
            Logger.debug(tag, t.message ?: "")
            null
        }
    }

    fun base64Encode(data: ByteArray): String {
        return try {
            // NO_WRAP keeps the output on one line with no inserted line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP)
        } catch (t: Throwable) {
            Logger.debug(tag, t)
            ""
        }
    }

    interface CipherConstants {
        companion object CipherValues {
            val algorithm = "DES"
            val transformation = "DES/ECB/PKCS5Padding"
        }
    }
}
