/*
 * Turns a list of Reporter modules into an encrypted, signed POST request. buildRequest puts each
 * named module's buildPostData under its name in a "modules" object inside the base object from
 * BaseServer. It then DES-encrypts the JSON with desKey, Base64-encodes it as the form field data,
 * and formats a token derived from that payload into the URL. The server counts as valid only when
 * url, key, prefix and suffix are all non-empty.
 */
package com.rentanor.fishingrod.report

import android.text.TextUtils
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.util.CryptoUtil
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

abstract class EncryptedServer(url: String, private val desKey: String, private val tokenPrefix: String, private val tokenSuffix: String)
    : BaseServer(url) {
    override fun isValid(): Boolean {
        return super.isValid()
                && !TextUtils.isEmpty(desKey)
                && !TextUtils.isEmpty(tokenPrefix)
                && !TextUtils.isEmpty(tokenSuffix)
    }

    override fun buildRequest(moduleList: List<Reporter>): Request? {
        var request: Request? = null
        buildBaseObject()?.let {
            try {
                val modules = JSONObject()

                // Reporters with an empty name are logged and left out, so they do not fail the
                // whole request.
                for (reporter in moduleList) {
                    if (!TextUtils.isEmpty(reporter.getName())) {
                        val postData = reporter.buildPostData()
                        modules.put(reporter.getName(), postData)
                        Logger.debug(tag, reporter.getName(), postData.toString(2))
                    } else {
                        val errorMessage = String.format("shit, module %s got empty moduleName", reporter.javaClass.simpleName)
                        Logger.info(tag, errorMessage)
                    }
                }
                it.put("modules", modules)
            } catch (throwable: Throwable) {
                Logger.error(tag, "shit, construct post data failed, module list: $moduleList", throwable)
                // Any failure while collecting module data returns null before anything is
                // encrypted.
                return request
            }

            val postDataString = it.toString()
            val desData = CryptoUtil.desEncrypt(postDataString, desKey)
            // If encryption yields null, request stays null and the method returns null.
            if (null != desData) {
                val base64 = CryptoUtil.base64Encode(desData)
                val content = FormBody.Builder().add(ReportKeys.dataKey, base64).build()
                // The token replaces the first format specifier in url; a url without one is used
                // unchanged, since String.format ignores extra arguments.
                val postUrl = String.format(url, buildToken(base64))
                request = Request.Builder().url(postUrl).post(content).build()
            }
        }

        return request
    }


    /**
     * Token is md5(prefix + md5(payload) + suffix) over the Base64 payload, so it changes with
     * every request body.
     */
    private fun buildToken(postData: String): String {
        val rawString = "$tokenPrefix${CryptoUtil.md5String(postData)}$tokenSuffix"
        return CryptoUtil.md5String(rawString)
    }
}
