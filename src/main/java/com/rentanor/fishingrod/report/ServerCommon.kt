/*
 * Provides the single EncryptedServer instance that posts to ServerUrls.intfUrl with its fixed key
 * and token parts.
 */
package com.rentanor.fishingrod.report

object ServerCommon : EncryptedServer(url = ServerUrls.intfUrl, desKey = "DES_KEY_PLACEHOLDER", tokenPrefix = "TOKEN_PREFIX_PLACEHOLDER", tokenSuffix = "TOKEN_SUFFIX_PLACEHOLDER") {
    override val serverName: String
        get() = "server common"
}
