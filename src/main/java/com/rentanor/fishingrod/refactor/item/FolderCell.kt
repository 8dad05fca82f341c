package com.rentanor.fishingrod.refactor.item

import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.adapter.SelectCellViewHolder
import com.rentanor.fishingrod.refactor.model.ConfigKeys

/**
 * A download tile whose appIcon holds the path of a local apk: the app is installed from that
 * file rather than downloaded. With an empty appIcon it behaves as a plain DownloadItem.
 */
class FolderCell : DownloadItem() {

    /** A local apk is ready at once, so its tile is not shaded. */
    override fun getPercent() = if (getAppIcon().isNotEmpty()) 100 else super.getPercent()

    override fun bind(holder: GridCellHolder) {
        super.bind(holder)
        if (getAppIcon().isNotEmpty()) {
            PackageCell.showApkIcon(holder.appIconView, getAppIcon())
        }
    }

    override fun bindCheckHolder(holder: SelectCellViewHolder) {
        super.bindCheckHolder(holder)
        if (getAppIcon().isNotEmpty()) {
            PackageCell.showApkIcon(holder.appIconView, getAppIcon())
        }
    }

    /**
     * Writes all AppInfo fields plus model type folderCellType, so it is read back as a FolderCell.
     */
    override fun toJson(): org.json.JSONObject? {
        return super.toJson()?.put(ConfigKeys.modelTypeKey, Item.folderCellType)
    }
}
