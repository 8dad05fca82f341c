/*
 * Encrypts the feedback payload with DES and derives the token that goes with it in the upload
 * URL. sign must receive the exact bytes that encrypt returned.
 */
package com.rentanor.fishingrod.feedback

import com.rentanor.fishingrod.ext.md5Hex
import com.rentanor.fishingrod.ext.md5HexOfString
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import okhttp3.MediaType

internal object FeedbackCrypto {
    fun sign(encrypted: ByteArray): String {
        return signature(encrypted)
    }

    fun encrypt(msg: String, key: String = "YOUR_DES_KEY"): ByteArray {
        val cp = Cipher.getInstance("DES/ECB/PKCS5Padding")
        val keyDES = SecretKeyFactory.getInstance("DES")
        // DESKeySpec uses the first 8 bytes of the key and throws if fewer are given.
        cp.init(Cipher.ENCRYPT_MODE, keyDES.generateSecret(DESKeySpec(key.toByteArray())))
        // PKCS5 padding makes the output a multiple of 8 bytes.
        return cp.doFinal(msg.toByteArray())
    }

    val blank: String
        get() = ""

    val mediaType = MediaType.parse("application/octet-stream")

    // token: digest of the encrypted payload's digest wrapped in a salt
    private fun signature(encrypted: ByteArray): String {
        val withSign = "SIGN_PREFIX_${encrypted.md5Hex()}_SIGN_SUFFIX"
        return withSign.md5HexOfString()
    }
}
