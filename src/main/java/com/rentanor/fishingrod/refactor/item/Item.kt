package com.rentanor.fishingrod.refactor.item

import com.rentanor.fishingrod.refactor.adapter.GridCellHolder

interface Item {
    fun isClickable(): Boolean

    fun isDownloadable(): Boolean

    fun requestUnlock()

    val packageName: String

    fun bind(holder: GridCellHolder)

    /**
     * Each item writes its own model type (FolderCell folderCellType, and so on); null means
     * serialisation failed or the item is not saved (FixedItem).
     */
    fun toJson(): org.json.JSONObject?

    // Model type values written under the model type key by toJson()
    companion object {
        val folderCellType = 1
        val downloadItemType = 2
        val packageCellType = 3
        val packageItemType = 4
        val typeLimit = 5
    }
}
