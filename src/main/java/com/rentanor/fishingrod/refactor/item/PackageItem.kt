/*
 * Represents an app that needs no download as a grid tile, with its fields set directly rather
 * than through AppInfo. Binding fills the grid cell or the selection cell from appName and
 * appIcon, clicks outside edit mode request an unlock as DownloadItem does, and toJson saves the
 * fields under the packageItemType model type.
 */
package com.rentanor.fishingrod.refactor.item

import com.bumptech.glide.Glide
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.adapter.SelectCellViewHolder
import com.rentanor.fishingrod.refactor.model.ConfigKeys

class PackageItem : BaseItem(){
    /**
     * Must be set before binding, saving, comparing or hashing, since BaseItem's equals and
     * hashCode read it; reading it before then throws.
     */
    override lateinit var packageName: String
    var appName: String? = null
    var qcmsdid: String? = null
    var appIcon: String? = null
    var browserUrl: String? = null

    override fun bind(holder: GridCellHolder) {
        super.bind(holder)
        holder.appNameView.text = appName
        holder.appIconView.setTag(R.id.data_tag, this)
        Glide.with(App.instance()).load(appIcon).placeholder(R.drawable.ic_icon_default).error(R.drawable.ic_icon_default).into(holder
                .appIconView)
        // No download is tracked here, so the tile always shows a full percent.
        holder.appIconView.setPercent(100)
    }

    override fun bindCheckHolder(holder: SelectCellViewHolder) {
        holder.appNameView.text = appName
        holder.appIconView.setTag(R.id.data_tag, this)
        Glide.with(App.instance()).load(appIcon).placeholder(R.drawable.ic_icon_default).error(R.drawable.ic_icon_default).into(holder
                .appIconView)

        holder.checkBox.setChecked(selected)
    }

    override fun isClickable() = true.apply { if (!DualSpaceManager.editMode) DualSpaceManager.Unlocker.requestUnlock(this@PackageItem) }

    override fun isDownloadable() = true

    /**
     * Written with model type packageItemType. Unlike AppInfo.toJson it has no download_url, md5 or size.
     * Null fields are left out by put. Returns null on any exception.
     */
    override fun toJson(): org.json.JSONObject? {
        try {
            val obj = org.json.JSONObject()
            // The keys after the model type are ConfigKeys values matching the literal keys
            // AppInfo.toJson writes, so both records share field names.
            obj.put(ConfigKeys.modelTypeKey, Item.packageItemType)
            obj.put(ConfigKeys.qcmsdidKey, qcmsdid)
            obj.put(ConfigKeys.appNameKey, appName)
            obj.put(ConfigKeys.packageNameKey, packageName)
            obj.put(ConfigKeys.appIconKey, appIcon)
            obj.put(ConfigKeys.browserUrlKey, browserUrl)

            return obj
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
