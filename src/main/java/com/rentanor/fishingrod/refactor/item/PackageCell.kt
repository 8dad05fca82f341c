package com.rentanor.fishingrod.refactor.item

import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dualspace.DualSpaceManager
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.adapter.SelectCellViewHolder
import com.rentanor.fishingrod.refactor.model.ConfigKeys
import com.lody.virtual.client.core.VirtualCore

/**
 * An app installed on the phone or in the virtual space, known by its package name, its name and
 * the path of its apk.
 */
class PackageCell : BaseItem() {
    override var packageName = ""
    var appName = ""

    /** The apk path given when the cell was made; empty when it is not known. */
    var apkPath = ""

    val label: String
        get() = appName

    /**
     * The apk to install from: the known path, else the apk of the package installed on the
     * phone, else the copy kept by the virtual space, else empty.
     */
    val assetPath: String
        get() = if (apkPath.isNotEmpty()) apkPath else phoneApkPath(packageName).ifEmpty { virtualApkPath(packageName) }

    /** The icon is read from the apk, so it is the apk path too. */
    val appIcon: String
        get() = assetPath

    override fun bind(holder: GridCellHolder) {
        super.bind(holder)
        holder.appNameView.text = appName
        holder.appIconView.setTag(R.id.data_tag, this)
        showApkIcon(holder.appIconView, assetPath)
        // Installed apps show a full icon with no progress.
        holder.appIconView.setPercent(100)
    }

    override fun bindCheckHolder(holder: SelectCellViewHolder) {
        holder.appNameView.text = appName
        holder.appIconView.setTag(R.id.data_tag, this)
        showApkIcon(holder.appIconView, assetPath)

        holder.checkBox.setChecked(selected)
    }

    /**
     * Always true; outside edit mode the click goes to the unlocker, as in PackageItem.
     */
    override fun isClickable() = true.apply { if (!DualSpaceManager.editMode) DualSpaceManager.Unlocker.requestUnlock(this@PackageCell) }

    override fun isDownloadable() = true

    /**
     * Written with model type packageCellType: the package name and the app name.
     */
    override fun toJson(): org.json.JSONObject? {
        try {
            val obj = org.json.JSONObject()
            obj.put(ConfigKeys.modelTypeKey, Item.packageCellType)
            obj.put(ConfigKeys.packageNameKey, packageName)
            obj.put(ConfigKeys.appNameKey, appName)

            return obj
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    companion object {
        /** The apk of a package installed on the phone, or empty. */
        private fun phoneApkPath(pkgName: String): String {
            return try {
                App.instance().packageManager.getApplicationInfo(pkgName, 0).sourceDir ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }

        /** The apk copy of a package installed in the virtual space, or empty. */
        private fun virtualApkPath(pkgName: String): String {
            return VirtualCore.get().getInstalledApps(0).firstOrNull { it.packageName == pkgName }?.apkPath ?: ""
        }

        /** The icon inside an apk file, or null when the file can't be read. */
        private fun loadApkIcon(path: String): Drawable? {
            if (path.isEmpty()) {
                return null
            }
            val pm = App.instance().packageManager
            val appInfo = pm.getPackageArchiveInfo(path, 0)?.applicationInfo ?: return null
            // The resources are read from the apk only once its paths are set.
            appInfo.sourceDir = path
            appInfo.publicSourceDir = path
            return appInfo.loadIcon(pm)
        }

        /** Shows the icon of the apk at path, or the default icon. */
        fun showApkIcon(view: ImageView, path: String) {
            // A recycled view may still be waiting for an icon of another tile.
            Glide.clear(view)
            val icon = loadApkIcon(path)
            if (icon != null) {
                view.setImageDrawable(icon)
            } else {
                view.setImageResource(R.drawable.ic_icon_default)
            }
        }
    }
}
