/*
 * Keeps the tile list shown for the virtual environment and the list of apps installed on the
 * device that can still be added, and passes list changes and tile clicks to one registered
 * listener. load reads the saved JSON config, or the asset defaults, on a background thread. It
 * merges in defaults when the saved version differs, syncs download tiles with the download queue,
 * adds apps already installed in VirtualCore, and then fills items on the main thread. uninstall
 * and applyInstalled move entries between items and dialogCells, and put FixedItem last in items
 * when dialogCells has entries. save does nothing until load has finished, then writes items,
 * configVersion and deletedPackages back to the same internal file.
 */
package com.rentanor.fishingrod.dualspace

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.download2.ApkDownloadMgr
import com.rentanor.fishingrod.download.ApkItem
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.refactor.adapter.FolderPagerAdapter
import com.rentanor.fishingrod.refactor.item.DownloadItem
import com.rentanor.fishingrod.refactor.item.FixedItem
import com.rentanor.fishingrod.refactor.item.FolderCell
import com.rentanor.fishingrod.refactor.item.Item
import com.rentanor.fishingrod.refactor.item.PackageCell
import com.rentanor.fishingrod.refactor.item.PackageItem
import com.rentanor.fishingrod.refactor.item.Selectable
import com.rentanor.fishingrod.refactor.loader.AppIconLoader
import com.rentanor.fishingrod.refactor.model.AppInfo
import com.rentanor.fishingrod.refactor.model.ConfigKeys
import com.rentanor.fishingrod.refactor.model.NetworkType
import com.rentanor.fishingrod.report.Sources
import com.rentanor.fishingrod.util.FileUtil
import com.rentanor.fishingrod.util.ThreadUtil
import com.lody.virtual.client.core.VirtualCore
import com.lody.virtual.remote.InstalledAppInfo
import java.util.Arrays
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DualSpaceManager {


    /** 磁贴列表*/
    val items = mutableListOf<Item>()

    /** 自虚拟环境之外, 存在的包, 方便进行选择*/
    val dialogCells = mutableListOf<Selectable>()

    /** 是否处于编辑模式*/
    var editMode = false

    /** 已做删除标记的包*/
    private val deletedPackages = HashSet<String>()

    /** 是否已开始加载数据, 之后再调用 load 直接回调*/
    private var loading = false

    /** 是否已载入数据, 之前不保存*/
    private var loaded = false


    /**
     * Only one listener is held. addListener replaces it, and removeListener clears it only when
     * given that same instance, so an older screen removing itself cannot drop a newer one.
     */
    private var listener: DualSpaceListener? = null

    /** 写入配置的版本号, 与已保存的版本号不同时补充默认配置*/
    private var configVersion: Int = 5



    /** 载入数据*/
    fun load() {
        // loading turns true here on the main thread, so a later call only reports onSizeChange;
        // the first call fills items on the main thread when its background run ends.
        if(loading) {
            listener?.onSizeChange()
            return
        }
        loading = true

        // The background run reads dialogCells, the config file, VirtualCore and the download
        // queue; the shared items list is only touched in the main-thread step at the end.
        ThreadUtil.runInBackground(Runnable {
            // 填充虚拟环境之外已安装的应用, 供选择
            dialogCells.addAll(appsInstalledOutside)
            val context = App.instance()
            // 先从文件读配置, 自定义的配置优先, 这样可以替换掉默认配置
            val configStr = FileUtil.readInternalFile(context, "virtual_apps")
            var models: MutableList<Item>
            // With no file or an empty one, every default tile is taken as is and no package is
            // marked deleted.
            if (configStr.isNullOrEmpty()) {
                models = defaultConfiguration.toMutableList()
            } else {
                // parse catches JSONException itself, so a malformed file yields the items read
                // before the error and a versionCode of -1 if the version could not be read.
                val cfg: AppConfig = ConfigCodec.parse(configStr)
                val savedVersion = cfg.versionCode
                // save writes configVersion as version_code, so a file written by this code matches
                // it. Defaults are merged only for a file with another value or none (-1).
                val defaultVersion = configVersion
                // The deleted set is filled before the merge so that filterDefaults can skip those
                // packages.
                deletedPackages.addAll(cfg.deletedPackages)
                models = cfg.items
                // 版本号不同时, 补充默认配置中没有且未被删除的项
                if (savedVersion != defaultVersion) {
                    // Example: the saved file has version 4 and tiles [A, B], the defaults are [A,
                    // C, D] and D is deleted. Only C is appended, because A is already present and
                    // D is deleted.
                    val validDefaultModels = filterDefaults(models, defaultConfiguration, deletedPackages)
                    models.addAll(validDefaultModels)
                }
            }


            // 去掉包名为空的项
            models.removeAll {item-> item.packageName == "" }

            // 添加从列表取出的, 已安装列表未有的磁贴
            // Runs before the main-thread hand-off, so it uses the loaded models and not the
            // shared items list.
            addInstalledApps(context, models)

            // items, the FixedItem divider and loaded are set together in one main-thread step, so
            // onSizeChange sees the complete list.
            ThreadUtil.runOnMainThread(Runnable {
                // 填充用户已安装的列表
                items.addAll(models)
                // 检查安装列表和对话框列表避免数据重复
                pruneDialogCells()

                // 如果选择安装对话框中有项目, 要添加分割窗
                if (dialogCells.isNotEmpty()) {
                    items.add(FixedItem)
                }
                // Until this point save returns at once, so the file is not overwritten by an
                // empty or partial list.
                loaded = true

                listener?.onSizeChange()
            })

        })
    }


    fun addListener(fn: DualSpaceListener) {
        listener = fn
    }


    fun removeListener(fn: DualSpaceListener) {
        if (fn === listener) {
            listener = null
        }
    }


    /**
     * 用于接收列表模型变化的回调, 包括添加, 移除和更新
     * */
    interface DualSpaceListener {

        /** 磁贴已加入, userId 为页号, position 为页内位置*/
        fun onPostInstall(userId: Int, position: Int)

        /** 磁贴已移除, userId 为页号, position 为页内位置*/
        fun onPostUninstall(userId: Int, position: Int)

        /**
         * 数据集发生变化(含加载完成), 交由界面进行适配
         * */
        fun onSizeChange()

        /** 下载任务的状态或进度有变化*/
        fun onTaskUpdated(item: ApkItem)

        fun onPlusSignClicked()

        fun onPackageItemClicked(packageItem: PackageItem)

        fun onDownloadItemClicked(item: DownloadItem)

        fun onFolderCellClicked(item: FolderCell)

        fun onPackageCellClicked(packageCell: PackageCell)

        fun onEditModeChanged(isInEditMode: Boolean)
    }


    fun notifyDataChanged() {
        listener?.onSizeChange()
    }


    /**
     * Each notifyItemChanged overload only forwards to the matching listener callback and does
     * nothing when no listener is set.
     */
    fun notifyItemChanged(item: PackageItem) {
        listener?.onPackageItemClicked(item)
    }


    fun notifyItemChanged(item: DownloadItem) {
        listener?.onDownloadItemClicked(item)
    }


    fun notifyItemChanged(item: FolderCell) {
        listener?.onFolderCellClicked(item)
    }


    fun notifyItemChanged(item: PackageCell) {
        listener?.onPackageCellClicked(item)
    }


    fun notifyItemChanged(item: ApkItem) {
        listener?.onTaskUpdated(item)
    }


    /** 下载任务有更新(已可安装), 交由界面刷新对应的磁贴*/
    fun onApkDownloaded(apk: ApkItem) {
        // Posted to the main thread, so onTaskUpdated runs there whatever thread reports the
        // download.
        ThreadUtil.runOnMainThread(Runnable {
            notifyItemChanged(apk)
        })
    }


    /**
     * 编辑模式的开关, 以及磁贴点击的分发
     * */
    object Unlocker {

        /** 进入或退出编辑模式, 并通知界面*/
        fun setUnlocked(unlocked: Boolean) {
            // The flag is set before the callback, so a listener that calls requestUnlock sees the
            // new mode.
            editMode = unlocked
            listener?.onEditModeChanged(unlocked)
        }

        /**
         * 编辑模式下删除该磁贴("+" 除外), 否则把点击交给界面
         * */
        fun requestUnlock(item: Item) {
            // In edit mode any tile other than the plus tile is uninstalled instead of being
            // forwarded. The plus tile still reaches onPlusSignClicked.
            if (editMode && item !is FixedItem) {
                uninstall(item)
                return
            }
            when (item) {
                is FixedItem -> listener?.onPlusSignClicked()
                is PackageItem -> notifyItemChanged(item)
                // FolderCell before DownloadItem, since a FolderCell is also a DownloadItem
                is FolderCell -> notifyItemChanged(item)
                is DownloadItem -> notifyItemChanged(item)
                is PackageCell -> notifyItemChanged(item)
            }
        }
    }


    /**
     * 用于从磁贴列表中移除数据, 以及移动到选择安装对话框中
     * @param itemToUninstall 需要移除的磁贴
     */
    fun uninstall( itemToUninstall: Item) {
        // The VirtualCore uninstall and the download task removal run in the background. The
        // result is only logged, so the tile is moved either way.
        ThreadUtil.runInBackground(Runnable {
            val pkgName = itemToUninstall.packageName
            val result = VirtualCore.get().uninstallPackage(pkgName)

            Logger.error("FolderManager", "uninstall package", pkgName, "result", result)
            // For a download tile, its queued task is removed, taskInfo is reset from
            // getDownloadInfo and the network type is set to NONE.
            if (itemToUninstall is DownloadItem) {
                // 移除下载任务
                ApkDownloadMgr.instance.removeTask(itemToUninstall.taskInfo)
                itemToUninstall.taskInfo = itemToUninstall.getDownloadInfo()

                itemToUninstall.networkType = NetworkType.NONE
            }
            ThreadUtil.runOnMainThread(Runnable {
                // Remembered as deleted, so the next load does not put a default tile back.
                deletedPackages.add(pkgName)
                // The index is taken before selectDialogCell removes the tile. Example: with 8
                // tiles per page, index 10 gives page 1, position 2. A tile that is not in items
                // gives -1, but then selectDialogCell returns false and no callback is sent.
                val realIndex = items.indexOf(itemToUninstall)
                val row = realIndex / FolderPagerAdapter.DEFAULT_ITEM_COUNT_PER_PAGE
                val position = realIndex % FolderPagerAdapter.DEFAULT_ITEM_COUNT_PER_PAGE

                // The tile is moved only when a listener is registered, and onPostUninstall fires
                // only if the tile was still in items.
                listener?.let {
                    if (selectDialogCell(itemToUninstall)) {
                        it.onPostUninstall(row, position)
                    }
                }

            })
        })
    }


    /** 将磁贴移到选择安装对话框中*/
    private fun selectDialogCell(item: Item): Boolean {
            // Throws ClassCastException for a cell that is not also a Selectable.
            val cell = item as Selectable
            // The contains check keeps a cell from being listed twice, and selected is reset so it
            // shows as not chosen.
            if (!dialogCells.contains(cell)) {
                cell.selected = false
                dialogCells.add(cell)
            }

            // FixedItem is removed and added again so that it stays last after the tile leaves.
            // The cell was just added to dialogCells, so the divider is needed.
            return if (items.contains(item)) {
                // 去掉分隔框, 并加到尾部
                items.remove(FixedItem)
                items.remove(item)
                items.add(FixedItem)
                true
            } else {
                false
            }
    }


    /**
     * The reported slot is items.lastIndex before the change. Example: five tiles plus FixedItem
     * give index 5; FixedItem is removed and the first installed tile lands at index 5.
     * itemsToInstall and installedItems are separate lists that the caller supplies.
     */
    fun applyInstalled(itemsToInstall: List<Selectable>, installedItems: List<Selectable>) {
        // 对话框数据源应当移除, 如果已安装列表中的项
        val spIndex = items.lastIndex
        val row = spIndex / FolderPagerAdapter.DEFAULT_ITEM_COUNT_PER_PAGE
        val position = spIndex % FolderPagerAdapter.DEFAULT_ITEM_COUNT_PER_PAGE
        dialogCells.removeAll(itemsToInstall)
        items.remove(FixedItem)
        // Every installed item must also be an Item, or the cast throws.
        items.addAll(installedItems.map { it as Item })



        // 如果选择安装对话框仍有项目, 要添加分隔符
        if (dialogCells.isNotEmpty()) {
            items.add(FixedItem)
        }


        listener?.onPostInstall(row, position)
    }


    /** 设备上已安装的非系统启动器应用, 排除自身相关的包, 供选择安装*/
    private val appsInstalledOutside: List<PackageCell> by lazy {
        val context = App.instance()
        val pm = context.packageManager
        val closedApps = mutableListOf(
            Sources.PackageNames.dualSpacePackage,
            Sources.PackageNames.benchmarkPackage,
            Sources.PackageNames.appPackage,
            Sources.PackageNames.superBoostPackage,
            Sources.PackageNames.vrBenchPackage
        )
        val customName = ""
        if (customName.isNotEmpty()) {
            closedApps.add(customName)
        }

        val packages = pm.getInstalledPackages(0)
        val intent = Intent()
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.action = Intent.ACTION_MAIN
        // The launcher query is filtered with the same system-flag and closedApps rules, and its
        // package names are then de-duplicated for the contains checks below.
        var resolves = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
        resolves = resolves.filter { (it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && !closedApps.contains(it.activityInfo.packageName) }
        val resolveNames = resolves.map { it.activityInfo.packageName }.distinct()
        return@lazy packages.filter {
             (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                    && !closedApps.contains(it.packageName)
                    && resolveNames.contains(it.packageName)
        }.map {
            val cell = PackageCell()
            val pkgName = it.packageName
            cell.packageName = pkgName
            val name = it.applicationInfo.loadLabel(pm).toString()
            cell.appName = name
            // A null sourceDir is stored as an empty path.
            cell.apkPath = it.applicationInfo.sourceDir ?: ""
            cell
        }
    }





    /**
     * 同步下载项的状态, 并将虚拟环境中已安装但列表中没有的应用加入列表
     * */
    private fun addInstalledApps(context: Context, models: MutableList<Item>) {
        // 处理下载项
        val iter = models.iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (item is DownloadItem) {
                item.taskInfo = item.getDownloadInfo()
                // 检查是否在下载队列中, 包名和 id 都相同的才算
                val existingTask = ApkDownloadMgr.instance.tasks.firstOrNull {
                    it.id == item.getQcmsdid() && it.packageName == item.packageName
                }
                if (existingTask != null) {
                    // Binding to the queued task lets the tile show progress for a download that
                    // is already running.
                    item.bind(existingTask)
                }

                // 移除未启用的应用
                if (!item.enabled) {
                    iter.remove()
                }
            }

        }

        // 将安装过的应用添加到列表中, 如果列表未有
        val installedApps: List<InstalledAppInfo> = VirtualCore.get().getInstalledApps(0)
        val newAppInfos: MutableList<InstalledAppInfo> = ArrayList()
        for (installedApp in installedApps) {
            val pkgName = installedApp.packageName
            // newAppInfos is built in full before any cell is added, so the contains check
            // compares only against tiles from the config.
            val containsPkgName = models.any { it.packageName == pkgName }
            if (!containsPkgName && pkgName != "") {
                newAppInfos.add(installedApp)
            }
        }

        // 已安装的新应用加入, 相当于是自动添加到安装列表
        for (appInfo in newAppInfos) {
            val cell = PackageCell()
            // Cells built here carry a label, package name and APK path from VirtualCore, but no
            // icon URL or download info.
            cell.appName = AppIconLoader.loadLabel(context, appInfo)
            cell.packageName = appInfo.packageName
            cell.apkPath = appInfo.apkPath
            models.add(cell)
        }
    }


    /** 从选择安装列表中去掉已在磁贴列表中的应用*/
    fun pruneDialogCells() {
        // Casts each dialog cell to Item. Cells whose package already has a tile are dropped,
        // so no app is listed in both places.
        dialogCells.removeAll { dialog -> items.any { it.packageName == (dialog as Item).packageName } }
    }


    /** 默认配置*/
    private val defaultConfiguration: List<Item> by lazy {
        // The asset is read and mapped once per process. A default-type entry with local priority
        // becomes a FolderCell, another default-type entry becomes a DownloadItem, and any other
        // entry becomes a PackageItem with its fields copied.
        val content = FileUtil.readAssetText("virtual_app_default.config")
        if (content.isNullOrEmpty()) {
            emptyList()
        } else {
            AppInfo.parseList(content).map {
                if (it.isDefaultType() && it.getLocalPriority()) {
                    val folder = FolderCell()
                    folder.appInfo = it
                    folder
                } else if (it.isDefaultType()) {
                    val download = DownloadItem()
                    download.appInfo = it
                    download
                } else {
                    val pkg = PackageItem()
                    pkg.qcmsdid = it.qcmsdid
                    pkg.appName = it.appName
                    pkg.appIcon = it.appIcon
                    pkg.browserUrl = it.browserUrl
                    pkg.packageName = it.packageName
                    pkg
                }
            }
        }
    }


    /**
     * A null or empty defaults list gives an empty result. A null or empty models list returns all
     * defaults, deleted ones included. Otherwise it returns each default that models does not
     * contain an equal of and whose package is not in delPackages.
     */
    fun filterDefaults(models: List<Item>?, defaultModels: List<Item>?,
                       delPackages: Set<String>): List<Item> {
        val nonDefModels: MutableList<Item> = ArrayList()
        if (defaultModels != null && defaultModels.isNotEmpty()) {
            if (models != null && models.isNotEmpty()) {
                // 找出 models 中没有, 并且包名未在删除列表中的默认项
                for (model in defaultModels) {
                    if (!models.contains(model) && !delPackages.contains(model.packageName)) {
                        nonDefModels.add(model)
                    }
                }
            } else {
                return defaultModels
            }
        }
        return nonDefModels
    }


    fun save() {
        // Guards against saving before load has filled items, which would replace the saved file
        // with an empty list.
        if(!loaded) {
            return
        }

        // Encoded on the calling (main) thread, which is the one that changes items.
        // Items whose toJson returns null are left out of the file.
        val content = ConfigCodec.encode(items, configVersion, deletedPackages)
        ThreadUtil.runInBackground(Runnable {
            FileUtil.writeInternalFile(App.instance(), "virtual_apps", content)
        })
    }


    fun getItem(index: Int): Item {
        // Throws IndexOutOfBoundsException for an index outside items.
        return items[index]
    }

    /** 配置文本的解析与序列化*/
    private object ConfigCodec {
        /**
         * Tiles are built by the model type field. optInt gives 0 when that field is missing, and
         * unknown types are skipped. A missing required string stops parsing at that entry, and
         * the items read so far are kept.
         */
        fun parse(dataStr: String): AppConfig {
            val cfg = AppConfig()
            try {
                val jObj = JSONObject(dataStr)
                cfg.readDelPackages(jObj)
                cfg.readVersionCode(jObj)
                val jArr = jObj.getJSONArray(ConfigKeys.dataKey)
                (0 until jArr.length()).map { jArr.getJSONObject(it) }.forEach {
                    val modelType = it.optInt(ConfigKeys.modelTypeKey)
                    when (modelType) {
                        Item.packageItemType -> {
                            val model = PackageItem()
                            model.qcmsdid = it.getString(ConfigKeys.qcmsdidKey)
                            model.appName = it.getString(ConfigKeys.appNameKey)
                            model.browserUrl = it.getString(ConfigKeys.browserUrlKey)
                            model.packageName = it.getString(ConfigKeys.packageNameKey)
                            model.appIcon = it.getString(ConfigKeys.appIconKey)

                            cfg.items.add(model)
                        }

                        Item.folderCellType -> {
                            val model = FolderCell()
                            model.appInfo = AppInfo.fromJson(it)
                            cfg.items.add(model)
                        }

                        Item.downloadItemType -> {
                            val model = DownloadItem()
                            val info = AppInfo.fromJson(it)
                            model.appInfo = info
                            cfg.items.add(model)
                        }

                        Item.packageCellType -> {
                            val model = PackageCell()
                            // Only the package name and app name are restored for this type; the
                            // APK path is not part of the saved entry.
                            val pkgName = it.getString(ConfigKeys.packageNameKey)
                            model.packageName = pkgName
                            val name = it.getString(ConfigKeys.appNameKey)
                            model.appName = name
                            cfg.items.add(model)
                        }
                    }

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return cfg
        }


        /**
         * The deleted set is written as Arrays.toString text, such as "[a, b]", which
         * readDelPackages strips and splits on ", ". Returns null if building the JSON fails.
         */
        fun encode(models: List<Item>, versionCode: Int, packages: Set<*>): String? {
            val jObj = JSONObject()

            try {
                jObj.put(ConfigKeys.versionCodeKey, versionCode)
                jObj.put(ConfigKeys.delPackagesKey, Arrays.toString(packages.toTypedArray()))
                val jAry = JSONArray()
                for (model in models) {
                    val jApp = model.toJson()
                    if (jApp != null) {
                        jAry.put(jApp)
                    }
                }
                jObj.put(ConfigKeys.dataKey, jAry)
                return jObj.toString()
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }


    /**
     * Holds one parse result. The version code keeps -1 until readVersionCode succeeds, and only
     * the class itself can change it.
     */
    private class AppConfig {
        val items = mutableListOf<Item>()

        var versionCode: Int = -1
            private set

        val deletedPackages: MutableSet<String> = HashSet()

        /**
         * Example: "[com.a, com.b]" has its brackets cut to "com.a, com.b" and is split into two
         * names. "[]" becomes an empty string, whose single empty piece is dropped, so nothing is
         * added.
         */
        fun readDelPackages(jsonObject: JSONObject) {
            try {
                var delPackages = jsonObject.getString("del_packages")
                delPackages = delPackages.substring(1, delPackages.length - 1)
                val pkgAry = delPackages.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                deletedPackages.addAll(pkgAry)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        fun readVersionCode(jsonObject: JSONObject) {
            try {
                // If this fails, versionCode stays -1, which never equals configVersion, so load
                // merges in the defaults.
                this.versionCode = jsonObject.getInt("version_code")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

}
