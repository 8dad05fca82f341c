package com.rentanor.fishingrod.refactor.item

import com.rentanor.fishingrod.refactor.adapter.GridCellHolder

interface Item {
    fun isClickable(): Boolean

    fun isDownloadable(): Boolean

    fun requestUnlock()

    val packageName: String

    fun bind(holder: GridCellHolder)

    /**
     * PackageItem writes typeFour and DownloadItem typeTwo; null means serialisation failed.
     */
    fun toJson(): org.json.JSONObject?

    // Model type values written under the model type key by toJson()
    companion object {
        val typeOne = 1
        val typeTwo = 2
        val typeThree = 3
        val typeFour = 4
        val typeLimit = 5
    }
}
