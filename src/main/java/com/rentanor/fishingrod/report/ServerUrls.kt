package com.rentanor.fishingrod.report

import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R

/**
 * The server's address is the one setting R.string.server_address; every url is built on it.
 */
object ServerUrls {
    private val server: String = App.instance().getString(R.string.server_address)

    /**
     * The module endpoint; its one %s is the request's token.
     */
    val intfUrl = "$server/intf?token=%s"

    val baseUrl = "$server/stat"

    val rankUrl = "$server/rank"

    val errorLogUrl = "$server/crash"
}
