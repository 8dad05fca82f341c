/*
 * Wraps a remote app as a grid tile that can be downloaded: appInfo holds the app's data, and
 * taskInfo, set by bind(task), links the tile to a queued download whose status drives the shown
 * percent and the enabled flag. Most getters read appInfo with !!, so appInfo must be set before
 * the item is bound, compared or hashed. Clicks outside edit mode ask DualSpaceManager.Unlocker to
 * unlock, and toJson saves appInfo tagged as a download item.
 */
package com.rentanor.fishingrod.refactor.item

import com.bumptech.glide.Glide
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.download.ApkItem
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.adapter.SelectCellViewHolder
import com.rentanor.fishingrod.refactor.model.AppInfo
import com.rentanor.fishingrod.refactor.model.ConfigKeys
import com.rentanor.fishingrod.refactor.model.NetworkType
import com.lody.virtual.client.core.VirtualCore

/**
 * Item for remote download
 */
open class DownloadItem : BaseItem() {
    var appInfo: AppInfo? = null
    var taskInfo: ApkItem? = null
    var networkType = NetworkType.NONE
    /** Shown in messages about the app; the same as its name. */
    val label: String
        get() = getAppName()

    override val packageName: String
        get() = appInfo!!.packageName

    /**
     * Only an item with a bound download task counts as enabled, unlike BaseItem's constant true.
     */
    override val enabled: Boolean
        get() = null != taskInfo

    fun getAppName() = appInfo!!.appName
    fun getAppIcon() = appInfo!!.appIcon
    fun getQcmsdid() = appInfo!!.qcmsdid
    fun getDownloadInfo() = appInfo!!.toDownloadInfo()
    open fun getTaskStatus() = if (null == taskInfo) DownloadStatus.none else taskInfo!!.status
    /**
     * The virtual install check wins over task state: an installed app shows 100 even with no
     * task. Otherwise a missing task or none/error shows 0, success or installed shows 100, and
     * any other status shows its progress truncated, so 42.7 becomes 42.
     */
    open fun getPercent() = if (VirtualCore.get().isAppInstalled(packageName)) 100 else if (null == taskInfo) 0 else when (taskInfo!!.status) {
        DownloadStatus.success, DownloadStatus.installed -> 100
        DownloadStatus.none, DownloadStatus.error -> 0
        else -> taskInfo!!.progress.toInt()
    }

    /**
     * Uses the same mapping as getPercent but skips the install check, so a refreshed tile follows
     * the task alone.
     */
    fun getTaskPercent() = if (null == taskInfo) 0 else when (taskInfo!!.status) {
        DownloadStatus.success, DownloadStatus.installed -> 100
        DownloadStatus.none, DownloadStatus.error -> 0
        else -> taskInfo!!.progress.toInt()
    }

    override fun bind(holder: GridCellHolder) {
        super.bind(holder)
        holder.appNameView.text = getAppName()
        holder.appIconView.setTag(R.id.data_tag, this)
        Glide.with(App.instance()).load(getAppIcon()).placeholder(R.drawable.ic_icon_default).error(R.drawable.ic_icon_default).into(
        holder.appIconView)
        holder.appIconView.setPercent(getPercent())
    }

    /**
     * Binds the download task already queued for this app, so the tile follows its progress.
     */
    fun bind(task: ApkItem) {
        taskInfo = task
    }

    fun updatePercent(holder: GridCellHolder) {
        holder.appIconView.setPercent(getTaskPercent())
    }

    override fun bindCheckHolder(holder: SelectCellViewHolder) {
        holder.appNameView.text = getAppName()
        holder.appIconView.setTag(R.id.data_tag, this)
        Glide.with(App.instance()).load(getAppIcon()).placeholder(R.drawable.ic_icon_default).error(R.drawable.ic_icon_default).into(
        holder.appIconView)

        holder.checkBox.setChecked(selected)
    }

    /**
     * apply returns its receiver, so this always returns true; the block only adds the side effect
     * of requesting an unlock outside edit mode, and this@DownloadItem is needed because plain
     * this is the Boolean there.
     */
    override fun isClickable() = true.apply { if (!DualSpaceManager.editMode) DualSpaceManager.Unlocker.requestUnlock(this@DownloadItem) }

    override fun isDownloadable() = true

    /**
     * Writes all AppInfo fields plus model type downloadItemType. If appInfo is null, the exception
     * is caught and null is returned.
     */
    override fun toJson(): org.json.JSONObject? {
        try {
            val obj = appInfo!!.toJson()
            obj.put(ConfigKeys.modelTypeKey, Item.downloadItemType)

            return obj
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
