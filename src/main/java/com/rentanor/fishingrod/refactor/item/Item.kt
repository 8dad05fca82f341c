package com.rentanor.fishingrod.refactor.item

import com.rentanor.fishingrod.refactor.adapter.GridCellHolder

interface Item {
    fun isClickable(): Boolean

    fun isDownloadable(): Boolean

    fun requestUnlock()

    val packageName: String

    fun bind(holder: GridCellHolder)

    /**
     * FolderCell writes typeOne, DownloadItem typeTwo, PackageCell typeThree and PackageItem
     * typeFour; null means serialisation failed or the item is not saved (FixedItem).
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
