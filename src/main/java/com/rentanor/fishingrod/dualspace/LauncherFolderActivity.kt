/*
 * Shows the dual-space launcher folder: a paged grid of apps kept by DualSpaceManager and run
 * inside VirtualCore, with a banner ad, an overflow menu and a wallpaper-based background.
 * onCreate builds the views and registers listeners with ApkDownloadMgr, DualSpaceManager and a
 * local broadcast before calling DualSpaceManager.load(). From then on the dualSpaceListener
 * callbacks drive the grid: they refresh the pager on install, uninstall and size changes, redraw
 * download progress, and route cell clicks to download, install or launch. onPause saves the
 * manager's state and onDestroy undoes the registrations. On devices where DeviceUtil.isX86() is
 * true, onCreate only shows an unsupported dialog, and every later lifecycle method checks that
 * flag before touching anything.
 */
package com.rentanor.fishingrod.dualspace

import android.app.Dialog
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.rentanor.fishingrod.AdActions
import com.rentanor.fishingrod.AdEvents
import com.rentanor.fishingrod.App
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.OperateActions
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.ad.AdIds
import com.rentanor.fishingrod.ad.AdLoader
import com.rentanor.fishingrod.ad.RouteActivity
import com.rentanor.fishingrod.dialog.CommonDialog as DialogFactory
import com.rentanor.fishingrod.download2.ApkDownloadMgr
import com.rentanor.fishingrod.download.ApkItem
import com.rentanor.fishingrod.download.DownloadStatus
import com.rentanor.fishingrod.dualspace.settings.DualSpaceSettings
import com.rentanor.fishingrod.ext.lazyActivityView
import com.rentanor.fishingrod.ext.showToastText
import com.rentanor.fishingrod.feedback.FeedbackActivity
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.refactor.adapter.GridCellHolder
import com.rentanor.fishingrod.refactor.adapter.FolderPagerAdapter
import com.rentanor.fishingrod.refactor.item.DownloadItem
import com.rentanor.fishingrod.refactor.item.FolderCell
import com.rentanor.fishingrod.refactor.item.Selectable
import com.rentanor.fishingrod.refactor.item.PackageCell
import com.rentanor.fishingrod.refactor.item.PackageItem
import com.rentanor.fishingrod.refactor.custom.DynamicGridView
import com.rentanor.fishingrod.refactor.custom.IndicatorPlugin
import com.rentanor.fishingrod.refactor.custom.PageIndicatorLayout
import com.rentanor.fishingrod.refactor.model.NetworkType
import com.rentanor.fishingrod.refactor.utils.ApkHelper
import com.rentanor.fishingrod.refactor.utils.BlurUtil
import com.rentanor.fishingrod.refactor.utils.DrawableUtil
import com.rentanor.fishingrod.report.StatisticsReporter
import com.rentanor.fishingrod.update.UpdateChecker
import com.rentanor.fishingrod.update.UpdateManager2
import com.rentanor.fishingrod.update.UpdateManager
import com.rentanor.fishingrod.util.DeviceUtil
import com.rentanor.fishingrod.util.IndentSpanUtil
import com.rentanor.fishingrod.util.NetworkStatus
import com.rentanor.fishingrod.util.PreferenceUtil
import com.rentanor.fishingrod.util.ThreadUtil
import com.rentanor.fishingrod.util.UISizeUtil
import com.lody.virtual.client.core.VirtualCore
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError
import com.bumptech.glide.Glide

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk25.coroutines.onClick

class LauncherFolderActivity : BaseActivity() {
    /**
     * Computed once when the activity is constructed. When true, onCreate returns before
     * setContentView and before pagerAdapter is assigned, so any later code that reaches the
     * lateinit pagerAdapter must check this flag first or it throws.
     */
    private val virtualUnsupported: Boolean = DeviceUtil.isX86()
    private lateinit var pagerAdapter: FolderPagerAdapter
    /**
     * The view properties are looked up lazily on first access, so they must not be read before
     * setContentView runs in onCreate.
     */
    internal val pageIndicator: PageIndicatorLayout by lazyActivityView(R.id.indicator)
    internal val root: RelativeLayout by lazyActivityView(R.id.frame_root)
    internal val viewPager: ViewPager by lazyActivityView(R.id.view_pager)
    internal val more: ImageView by lazyActivityView(R.id.dots_more)
    // Ad slots: wrapper holds the Baidu native ad's own views, wrapper_group a Tencent ad view.
    private val wrapper: LinearLayout by lazyActivityView()
    private val wrapper_group: ViewGroup by lazyActivityView()
    private val ad_icon: ImageView by lazyActivityView()
    private val ad_caption: TextView by lazyActivityView()
    private val ad_content: TextView by lazyActivityView()
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper; it
     * is used only to schedule and cancel the progress redraws kept in runnables.
     */
    val handler = Handler()

    /**
     * Holds one redraw Runnable per ApkItem. Repeated progress updates for the same item cancel
     * and re-post that single Runnable instead of queuing a new one each time. An entry is dropped
     * once its item finishes, and onDestroy cancels whatever is still pending.
     */
    private val runnables: HashMap<ApkItem, Runnable> by lazy {
        HashMap<ApkItem, Runnable>()
    }

    /**
     * Overflow popup opened from the dots button, with a feedback entry and an update-check entry.
     */
    private val removeFolderIconPopupMenu by lazy {
        object : PopupWindow(View.inflate(this@LauncherFolderActivity, R.layout.dlg_remove_folder_icon, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
            init {
                val viewFeedback = this.contentView.findViewById<View>(R.id.feedback)
                val viewUpdate = this.contentView.findViewById<View>(R.id.update)
                //意见反馈
                viewFeedback.setOnClickListener {
                    // Starts feedback first and then dismisses; the update entry dismisses first
                    // so the popup is gone before the checker shows its own UI.
                    this@LauncherFolderActivity.startActivity(this@LauncherFolderActivity.intentFor<FeedbackActivity>())
                    dismiss()
                }
                //检查更新
                viewUpdate.setOnClickListener {
                    dismiss()
                    UpdateChecker(this@LauncherFolderActivity).checkUpdate()
                }
                // Focusable lets the popup take the back key and touches while it is open.
                this.isFocusable = true
                // A background drawable is set because older PopupWindow versions only dismiss on
                // an outside touch when a background is present.
                this.setBackgroundDrawable(resources.getDrawable(R.drawable.transparent))
                //点击外部popueWindow消失
                this.isOutsideTouchable = true
            }
        }
    }

    /**
     * Shared prompt shown when a download would run on mobile data. The right button maps to
     * NetworkType.WIFI (wait for Wi-Fi) and the left to NetworkType.ALL (continue now). Its button
     * listeners are reassigned by each caller before show(), so only the handlers set by the
     * latest caller are active.
     */
    private val cellularPrompt: DialogFactory by lazy {
        DialogFactory(R.style.BackgroundDimDialogTheme, DialogFactory.typeAppDownload, this).apply {
            setButtonText(DialogFactory.btnRightId, R.string.wifi_auto_downloading)
            setButtonText(DialogFactory.btnLeftId, R.string.flow_continue_downloading)
        }
    }

    /**
     * Picker for adding apps. The flow runs onCellsSelected, then possibly the cellular prompt,
     * then applyNetworkType, then startSelected.
     */
    private val selectAppDialog: SelectAppDialog by lazy {
        SelectAppDialog(this).apply {
            setCanceledOnTouchOutside(true)
            setSelectListener(object : SelectAppDialog.SelectListener {
                // Locks the dialog (not cancelable, buttons hidden, confirm disabled) while a
                // background thread handles each selected cell, then unlocks and dismisses it on
                // the main thread. A PackageCell counts as started only if installing its asset
                // succeeds. A FolderCell with a non-empty getAppIcon() is installed from that
                // path, not downloaded. Any other DownloadItem is queued only when its network
                // type allows it right now, but it is counted as started either way.
                fun startSelected(cells: List<Selectable>) {
                    this@apply.setCancelable(false)
                    this@apply.btnWrapper.visibility = View.INVISIBLE
                    this@apply.setConfirmEnabled(false)
                    ThreadUtil.runInBackground(Runnable {
                        val started = ArrayList<Selectable>()
                        for (cell in cells) {
                            if (cell.selected) {
                                if (cell is PackageCell && ApkHelper.installApk(cell.assetPath, cell.packageName)) {
                                    started.add(cell)
                                }
                                if (cell is DownloadItem) {
                                    // The continue keeps a folder cell that already has a local
                                    // apk from also being queued as a download.
                                    if (cell is FolderCell && !TextUtils.isEmpty(cell.getAppIcon())) {
                                        if (ApkHelper.installApk(cell.getAppIcon(), cell.packageName)) {
                                            started.add(cell)
                                        }
                                        continue
                                    }
                                    // && binds tighter than ||, so this reads ALL, or WIFI while
                                    // Wi-Fi is up. Example: WIFI on mobile data is not queued now,
                                    // but it still reaches started.add below.
                                    if (cell.networkType == NetworkType.ALL
                                            || cell.networkType == NetworkType.WIFI && NetworkStatus.isWifi()) {
                                        ApkDownloadMgr.instance.addTask(cell.taskInfo)
                                    }
                                    started.add(cell)
                                }
                            }
                        }
                        // View and dialog changes must run on the main thread. applyInstalled
                        // receives both the full selection and the started subset.
                        ThreadUtil.runOnMainThread(Runnable {
                            this@apply.setConfirmEnabled(true)
                            DualSpaceManager.applyInstalled(cells, started)
                            this@apply.btnWrapper.visibility = View.VISIBLE
                            this@apply.setCancelable(true)
                            this@apply.dismiss()
                            this@apply.setConfirmEnabled(true)
                        })
                    })
                }

                // Dismisses the prompt, stamps the chosen type on every DownloadItem in the
                // selection (folder cells too, though those with a local apk install regardless),
                // then starts processing.
                private fun applyNetworkType(type: NetworkType, cells: List<Selectable>) {
                    cellularPrompt.dismiss()
                    for (cell in cells) {
                        if (cell is DownloadItem) {
                            cell.networkType = type
                        }
                    }
                    startSelected(cells)
                }

                // An empty selection does nothing. needsDownload is true for a FolderCell whose
                // getAppIcon() is empty. When the cell is not a FolderCell, or getAppIcon()
                // returns null, the elvis falls back to whether the cell is a DownloadItem.
                override fun onCellsSelected(cells: List<Selectable>) {
                    if (cells.isNotEmpty()) {
                        val connected = NetworkStatus.isConnected()
                        val wifi = NetworkStatus.isWifi()
                        val needsDownload = cells.any {
                            (it as? FolderCell)?.getAppIcon()?.isEmpty() ?: (it is DownloadItem)
                        }
                        StatisticsReporter.recordBehaviour(AdActions.batchDownloadName, AdActions.batchDownloadStart)
                        // Prompts only when connected, not on Wi-Fi, and something must be
                        // downloaded. With no connection at all, or on Wi-Fi, the selection goes
                        // ahead as WIFI.
                        if (!wifi && connected && needsDownload) {
                            cellularPrompt.setButtonListener(DialogFactory.btnRightId, View.OnClickListener {
                                applyNetworkType(NetworkType.WIFI, cells)
                            })
                            cellularPrompt.setButtonListener(DialogFactory.btnLeftId, View.OnClickListener {
                                applyNetworkType(NetworkType.ALL, cells)
                            })
                            cellularPrompt.show()
                            return
                        }
                        applyNetworkType(NetworkType.WIFI, cells)
                    }
                }
            })
        }
    }

    /**
     * Offers to open DualSpaceSettings. onCreate shows it at most once, guarded by the
     * "permission" preference flag.
     */
    private val permissionDialog: DialogFactory by lazy {
        DialogFactory(this@LauncherFolderActivity, DialogFactory.typeAppDownload).apply {
            setCancelable(true)
            // 忽略按钮
            setButtonText(DialogFactory.btnLeftId, getString(R.string.va_permission_dialog_ignore))
            // 设置按钮
            setButtonText(DialogFactory.btnRightId, getString(R.string.va_permission_dialog_setting))
            showMessage(getString(R.string.va_permission_dialog_message))
            setTitle(getString(R.string.va_permission_dialog_title))
            setButtonListener(DialogFactory.btnLeftId, View.OnClickListener {
                dismiss()
            })
            setButtonListener(DialogFactory.btnRightId, View.OnClickListener {
                DualSpaceSettings.openSettings(this@LauncherFolderActivity)
                dismiss()
            })
        }
    }

    /**
     * Forwards a task update to DualSpaceManager.onApkDownloaded whenever ApkHelper.canInstall
     * reports the apk ready, so installing is driven by download progress events.
     */
    private val apkInstallListener: ApkDownloadMgr.Listener = object : ApkDownloadMgr.Listener {
        override fun onTaskUpdated(apk: ApkItem) {
            if (ApkHelper.canInstall(apk)) {
                DualSpaceManager.onApkDownloaded(apk)
            }
        }
    }

    /**
     * Receives DualSpaceManager events for this screen. It is registered in onCreate and removed
     * in onDestroy.
     */
    private var dualSpaceListener: DualSpaceManager.DualSpaceListener = object : DualSpaceManager.DualSpaceListener {
        override fun onPostInstall(userId: Int, position: Int) {
            Logger.debug(TAG, "onPostInstall() called")
            // The adapter is notified before the grid animates, so the page reflects the new data.
            // The grid is found through a page view tagged with the userId.
            pagerAdapter.notifyDataSetChanged()
            pageIndicator.refresh()
            val dgv = viewPager.findViewWithTag<View>(userId) as DynamicGridView
            dgv.onItemAdded(position)
        }

        override fun onPostUninstall(userId: Int, position: Int) {
            Logger.debug(TAG, "onPostUninstall() called")
            // Same order as onPostInstall, but the grid animates a removal at the given position.
            pagerAdapter.notifyDataSetChanged()
            pageIndicator.refresh()
            val dgv = viewPager.findViewWithTag<View>(userId) as DynamicGridView
            dgv.onItemRemoved(position)
        }

        override fun onSizeChange() {
            Logger.debug(TAG, "onSizeChange() called")
            pagerAdapter.notifyDataSetChanged()
            pageIndicator.refresh()
        }

        // Coalesces progress redraws. Example: three updates for one item arriving before the main
        // thread runs leave one pending Runnable, which redraws once. When the item finishes, its
        // map entry is dropped, but the Runnable already posted still runs to show the final
        // state.
        override fun onTaskUpdated(item: ApkItem) {
            // 下载、安装时、安装完成等图标发生变化的地方
            var runnable: Runnable? = runnables[item]
            if (runnable == null) {
                runnable = Runnable {
                    // 遍历全部的item.
                    val count = viewPager.childCount
                    for (i in 0 until count) {
                        val grid = viewPager.getChildAt(i) as DynamicGridView
                        val first = grid.firstVisiblePosition
                        // Grid children are indexed from the first visible position, so this is
                        // the visible child count minus one. Example: first 4 and last visible 11
                        // give last 7, and j covers children 0 to 7.
                        val last = grid.lastVisiblePosition - first
                        for (j in 0..last) {
                            val holder = grid.getChildAt(j).tag as GridCellHolder
                            val cell = holder.item
                            // A cell matches when both its download URL and its package name
                            // match. The scan stops at the first match, so each run redraws at
                            // most one cell.
                            if (cell != null && cell is DownloadItem
                                    && cell.appInfo?.downloadUrl == item.url && cell.packageName == item.packageName) {
                                cell.updatePercent(holder)
                                return@Runnable
                            }
                        }
                    }
                }
                runnables[item] = runnable
            } else {
                handler.removeCallbacks(runnable)
            }

            handler.post(runnable)

            if (item.isFinished) {
                runnables.remove(item)
            }
        }

        override fun onPlusSignClicked() {
            Logger.debug(TAG, "onPlusSignClicked() called", DualSpaceManager.editMode)
            if (!DualSpaceManager.editMode) {
                // 没有被解锁时才显示选择应用对话框
                selectAppDialog.show()
            }
        }

        // Opens the item's browserUrl through ACTION_VIEW in whatever app handles it.
        override fun onPackageItemClicked(packageItem: PackageItem) {
            StatisticsReporter.recordBehaviour(AdActions.appOpenName, packageItem.packageName)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(packageItem.browserUrl)
            this@LauncherFolderActivity.startActivity(intent)
        }

        // An app already installed in VirtualCore is opened. Statuses none, error and paused start
        // a download, subject to the network checks. Downloading and waiting only show a toast, as
        // do success and installed. Any other status does nothing.
        override fun onDownloadItemClicked(item: DownloadItem) {
            if (VirtualCore.get().isAppInstalled(item.packageName)) {
                StatisticsReporter.recordBehaviour(AdActions.appOpenName, item.packageName)
                openApp(item.packageName, item.label)
                return
            }

            val status = item.getTaskStatus()
            if (status == DownloadStatus.none || status == DownloadStatus.error || status == DownloadStatus.paused) {
                if (!NetworkStatus.isConnected()) {
                    // 网络没有连接
                    this@LauncherFolderActivity.showToast(R.string.network_error)
                    return
                }

                // Prompts unless on Wi-Fi or the item already allows ALL. The right button only
                // marks the item WIFI and does not start it. The left button marks it ALL and
                // starts it, so later clicks skip this prompt.
                if (!NetworkStatus.isWifi() && item.networkType != NetworkType.ALL) {
                    // 当前使用的不是wifi
                    cellularPrompt.setButtonListener(DialogFactory.btnRightId, View.OnClickListener {
                        cellularPrompt.dismiss()
                        item.networkType = NetworkType.WIFI
                    })

                    cellularPrompt.setButtonListener(DialogFactory.btnLeftId, View.OnClickListener {
                        cellularPrompt.dismiss()
                        // 不再弹出对话框
                        item.networkType = NetworkType.ALL
                        this@LauncherFolderActivity.startRecommendDownload(item)
                    })
                    cellularPrompt.show()
                    return
                }

                // An item never given a type defaults to WIFI before its download starts.
                if (item.networkType == NetworkType.NONE) {
                    item.networkType = NetworkType.WIFI
                }

                this@LauncherFolderActivity.startRecommendDownload(item)
            } else if (status == DownloadStatus.downloading || status == DownloadStatus.waiting) {
                this@LauncherFolderActivity.showToast(R.string.downloading)
            } else if (status == DownloadStatus.success || status == DownloadStatus.installed) {
                this@LauncherFolderActivity.showToast(R.string.app_installing)
            }
        }

        // getAppIcon() here holds a local apk path. When it is empty the cell is handled as a
        // download item. Otherwise the app is opened if installed, or installed into VirtualCore
        // and then launched.
        override fun onFolderCellClicked(item: FolderCell) {
            // 点击的是文件夹的条目
            val uri = item.getAppIcon()
            if (TextUtils.isEmpty(uri)) {
                onDownloadItemClicked(item)
            } else {
                if (VirtualCore.get().isAppInstalled(item.packageName)) {
                    StatisticsReporter.recordBehaviour(AdActions.appOpenName, item.packageName)
                    openApp(item.packageName, item.label)
                } else {
                    launchVirtualApp(uri, item.packageName, item.label)
                }
            }
        }

        // When the app is not installed and appIcon is empty, the click does nothing.
        override fun onPackageCellClicked(packageCell: PackageCell) {
            if (VirtualCore.get().isAppInstalled(packageCell.packageName)) {
                // 已经安装好了，则直接打开应用
                StatisticsReporter.recordBehaviour(AdActions.appOpenName, packageCell.packageName)
                openApp(packageCell.packageName, packageCell.label)
            } else {
                val uri = packageCell.appIcon
                if (!TextUtils.isEmpty(uri)) {
                    launchVirtualApp(uri, packageCell.packageName, packageCell.label)
                }
            }
        }

        override fun onEditModeChanged(isInEditMode: Boolean) {
            this@LauncherFolderActivity.pagerAdapter.setEditMode(isInEditMode)
        }
    }

    /**
     * Order matters here. The statistic is recorded even on unsupported devices, and the early
     * return comes before setContentView. Listeners are added before DualSpaceManager.load() so
     * events raised while loading reach this screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatisticsReporter.recordBehaviour(OperateActions.operateName, OperateActions.mainPageName)
        if (virtualUnsupported) {
            showUnsupportedDialog()
            return
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_folder)
        // Before its first showing, the popup's content has no measured width, so it first appears
        // at offset more.width. After layout it is shown again using the real width. Example: a 48
        // px button and a 200 px popup give x offset -152, which lines the popup's right edge up
        // with the button's.
        more.setOnClickListener {
            var width = removeFolderIconPopupMenu.contentView.width
            removeFolderIconPopupMenu.showAsDropDown(more, more.width - width, 0)
            if(width <= 0) {
                removeFolderIconPopupMenu.contentView.post {
                    removeFolderIconPopupMenu.dismiss()
                    width = removeFolderIconPopupMenu.contentView.width
                    removeFolderIconPopupMenu.showAsDropDown(more, more.width - width, 0)
                }
            }
        }
        loadNativeAd()
        // Tapping the background behaves like back: it leaves edit mode, or else closes the
        // screen.
        root.setOnClickListener {
            this.onBackPressed()
        }
        pagerAdapter = FolderPagerAdapter()
        viewPager.adapter = pagerAdapter
        // Forwards every page event to the indicator so it tracks the pager.
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                pageIndicator.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                pageIndicator.onPageScrollStateChanged(state)
            }
        })
        pageIndicator.setIndicatorEnabled(true).setIndicatorClass(IndicatorPlugin::class.java).setViewPager(viewPager)
        showAgreementDialog()

        ApkDownloadMgr.instance.addListener(apkInstallListener)
        DualSpaceManager.addListener(dualSpaceListener)
        DualSpaceManager.load()

        // Runs after setContentView because it looks up the content view.
        applyWallpaperBackground()

        // Shown once now and again each time the UpdateManager2.action broadcast arrives through
        // receiver.
        UpdateManager.instance.showUpdateDialog(this)

        // 进行版本更新
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(receiver, IntentFilter(UpdateManager2.action))
        // `and` and `or` are non-short-circuit Boolean functions, so every check runs, including
        // both isAppInstalled calls. The flag is stored before showing, so the dialog appears at
        // most once per preference store, however it is dismissed.
        if (!PreferenceUtil.getBoolean("permission", false)
                and !DualSpaceSettings.isEnabled(this@LauncherFolderActivity)
                and (VirtualCore.get().isAppInstalled("com.tencent.mobileqq") or VirtualCore.get().isAppInstalled("com.tencent.mm"))) {
            PreferenceUtil.putBoolean("permission", true)
            permissionDialog.show()
        }
    }

    /**
     * Property initializers run during construction, so this receiver exists before onCreate
     * registers it, even though it is declared below.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            UpdateManager.instance.showUpdateDialog(this@LauncherFolderActivity)
        }
    }

    /**
     * Chooses the ad network from the "src" of the main banner placement in AdLoader.config. With
     * no config, no placement, or an unknown source, no ad is requested.
     */
    private fun loadNativeAd() {
        val adSrc = AdLoader.config?.optJSONObject(AdLoader.PlacementIds.mainBannerPlacement)?.optString("src")
        if (adSrc == AdLoader.AdSource.baiduSource) {
            loadBaiduAd()
        } else if (adSrc == AdLoader.AdSource.tencentSource) {
            loadExpressAd()
        }
    }

    /**
     * On success, values from the first returned element fill the icon (through Glide) and the two
     * text views. The Baidu wrapper is shown and the Tencent group hidden. The element is then
     * given the wrapper, and each click on the wrapper is passed back to it. Load, show, click and
     * failure each record their own statistic.
     */
    private fun loadBaiduAd() {
        val adHandler = object : com.baidu.a.a.a_2.a_3 {
            override fun a(list: MutableList<com.baidu.a.a.e>) {
                Logger.info(TAG, "onNativeLoad baidu " + list)
                // 获取广告对象
                val adItem = list[0]
                wrapper_group.visibility = View.GONE
                wrapper.visibility = View.VISIBLE
                Glide.with(this@LauncherFolderActivity).load(adItem.c()).into(ad_icon)
                ad_caption.text = adItem.a()
                ad_content.text = adItem.b()
                adItem.a(wrapper)
                wrapper.onClick {
                    adItem.b(it)
                    StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.mainPageClick)
                }
                StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.mainPageShow)
            }

            override fun a(cptError: com.baidu.a.a.d?) {
                Logger.info(TAG, "onNativeFail baidu "+cptError)
                StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.mainPageNone)
            }
        }
        com.baidu.a.a.a_2(this@LauncherFolderActivity, AdIds.BaiduAdIds.bannerAdId, adHandler).a(com.baidu.a.a.f.a_2().a(1).a())
        Logger.info(TAG, "loadBaiduAd Begin")
        StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.mainPageLoad)
    }

    /**
     * Requests one full-width, auto-height express ad. On load, a null or empty list, or a dead
     * activity, is ignored. Otherwise the Tencent group replaces any previous view with the new
     * one and renders it, while the Baidu wrapper is hidden.
     */
    private fun loadExpressAd() {
        val adListener = object : NativeExpressAD.NativeExpressADListener {
            override fun onADLoaded(list: List<NativeExpressADView>?) {
                Logger.debug(TAG, "onADLoaded " + list)
                if (list != null && list.isNotEmpty() && !isDead()) {
                    val adView = list[0]
                    wrapper.visibility = View.GONE
                    wrapper_group.visibility = View.VISIBLE
                    wrapper_group.removeAllViews()
                    wrapper_group.addView(adView)
                    adView.render()
                }
            }

            override fun onADOpenOverlay(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onADOpenOverlay " + p0)
            }

            override fun onRenderFail(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onRenderFail " + p0)
            }

            override fun onADExposure(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onADExposure " + p0)
            }

            // Closing destroys the ad view and clears the slot, so a later load starts from an
            // empty group.
            override fun onADClosed(p0: NativeExpressADView?) {
                p0?.destroy()
                wrapper_group.visibility = View.GONE
                wrapper_group.removeAllViews()
            }

            override fun onADLeftApplication(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onADLeftApplication " + p0)
            }

            override fun onNoAD(p0: AdError?) {
                Logger.debug(TAG, "onNoAd "+p0)
                StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.mainPageNone)
            }

            override fun onADClicked(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onADClicked " + p0)
            }

            override fun onRenderSuccess(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onRenderSuccess " + p0)
            }

            override fun onADCloseOverlay(p0: NativeExpressADView?) {
                Logger.debug(TAG, "onADCloseOverlay " + p0)
            }
        }
        NativeExpressAD(this@LauncherFolderActivity, ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), AdIds.TencentAdIds.appId, AdIds.TencentAdIds.bannerPosId, adListener).loadAD(1)
        StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.mainPageLoad)
    }

    /**
     * 开始下载推荐应用并提示用户
     */
    private fun startRecommendDownload(item: DownloadItem) {
        // No network check is done here; callers check connectivity and network type first.
        ApkDownloadMgr.instance.addTask(item.taskInfo)
        showToast(R.string.start_download_recommend_app)
    }

    private fun showToast(textId: Int) {
        Toast.makeText(this@LauncherFolderActivity, getString(textId), Toast.LENGTH_SHORT).show()
    }

    private fun openApp(packageName: String, label: String) {
        launchInstalledApp(packageName, label)
    }

    /**
     * 快速打开图标
     */
    private fun launchInstalledApp(packageName: String, label: String) {
        ThreadUtil.runInBackground(Runnable {
            val intent = VirtualCore.get().getLaunchIntent(packageName, ApkHelper.defaultUserId)
            if (intent != null) {
                this@LauncherFolderActivity.startActivity(this@LauncherFolderActivity.intentFor<RouteActivity>(RouteActivity.extraLaunchIntent to intent))
            } else {
                val errInfo = getString(R.string.va_not_support_dual, label)
                // Runs on the background thread, and a toast needs a Looper thread.
                this@LauncherFolderActivity.runOnUiThread { showToastText(errInfo) }
            }
        })
    }

    /**
     * 安装后打开应用
     */
    private fun launchVirtualApp(realApkPath: String, id: String, appName: String) {
        val errInfo = getString(R.string.va_starting_app, appName)
        showToastText(errInfo)
        ThreadUtil.runInBackground(Runnable {
            val res = VirtualCore.get().installPackage(realApkPath, ApkHelper.installFlags)
            if (res.isSuccess) {
                launchInstalledApp(id, appName)
            } else {
                this@LauncherFolderActivity.runOnUiThread {
                    val errTmp = getString(R.string.va_starting_error, appName)
                    showToastText(errTmp)
                }
            }
        })
    }

    /**
     * Shows a single OK button. Its dismiss listener finishes the activity, so any dismissal,
     * button or back key, closes the screen.
     */
    private fun showUnsupportedDialog() {
        val dialog = DialogFactory(this)
        dialog.showMessage(R.string.virtual_app_not_supported)
        dialog.setButtonText(DialogFactory.btnLeftId, R.string.dialog_ok)
        dialog.setButtonVisible(DialogFactory.btnRightId, false)
        dialog.setButtonListener(DialogFactory.btnLeftId, View.OnClickListener {
            dialog.dismiss()
        })
        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            finish()
        })
        dialog.show()
    }

    /**
     * 用户须知
     */
    private fun showAgreementDialog() {
        if (!PreferenceUtil.getBoolean(removeFolderIconGuideKey, false)) {
            PreferenceUtil.putBoolean(removeFolderIconGuideKey, true)
            object : Dialog(this@LauncherFolderActivity, R.style.InsertableDialog) {
                init {
                    addContentView(View.inflate(App.instance(), R.layout.dlg_folder_agreement, null), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    setCanceledOnTouchOutside(false)
                    // The window layout is set after the content is added, so the dialog spans the
                    // full width instead of wrapping its content.
                    window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    window!!.attributes.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    (findViewById<View>(R.id.heikeji_contents) as TextView).text = IndentSpanUtil.createIndentedText(getString(R.string.heikeji_contents), 0, UISizeUtil.dpToPx(context, 10f))
                    findViewById<View>(R.id.btn_i_know).setOnClickListener {
                        dismiss()
                    }
                }
            }.show()
        }
    }

    /**
     * A live wallpaper (wallpaperInfo non-null) gets the default background. Otherwise the
     * wallpaper drawable is read on the main thread, then converted and blurred with radius 25 on
     * a background thread. The result is set back on the main thread: the blurred bitmap, or the
     * unblurred one if blurring returned null, or nothing if both are null.
     */
    private fun applyWallpaperBackground() {
        val wallpaperManager = WallpaperManager.getInstance(this)
        val content = findViewById<View>(android.R.id.content)
        if (wallpaperManager.wallpaperInfo != null) {
            content?.setBackgroundResource(R.drawable.bg_fold_launcher_def)
            return
        }

        val def = wallpaperManager.drawable
        ThreadUtil.runInBackground(Runnable {
            val bitmap = DrawableUtil.toBitmap(def)
            val blur = BlurUtil.blur(this@LauncherFolderActivity, bitmap, 25f)
            ThreadUtil.runOnMainThread(Runnable {
                if (content != null) {
                    if (blur != null) {
                        content.setBackgroundDrawable(BitmapDrawable(blur))
                    } else if (bitmap != null) {
                        content.setBackgroundDrawable(BitmapDrawable(bitmap))
                    }
                }
            })
        })
    }

    /**
     * Rebinds the grid each time the screen returns, picking up changes made while it was away;
     * guarded because pagerAdapter is unassigned on unsupported devices.
     */
    override fun onResume() {
        super.onResume()
        if (!virtualUnsupported) {
            pagerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Persists DualSpaceManager's state whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if (!virtualUnsupported) {
            DualSpaceManager.save()
        }
    }

    /**
     * Back first leaves edit mode; only a back press outside edit mode closes the screen.
     */
    override fun onBackPressed() {
        if (DualSpaceManager.editMode) {
            pagerAdapter.setEditMode(false)
        } else {
            finish()
        }
    }

    /**
     * Mirrors the registrations made in onCreate. It is guarded because nothing was registered on
     * unsupported devices. Pending redraws are cancelled so they cannot touch the pager after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!virtualUnsupported) {
            ApkDownloadMgr.instance.removeListener(apkInstallListener)
            DualSpaceManager.removeListener(dualSpaceListener)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
            for (runnable in runnables.values) {
                handler.removeCallbacks(runnable)
            }
        }
    }

    companion object {
        private val TAG = "LauncherFolderActivity"

        /**
         * Preference key for the flag that keeps the agreement dialog in showAgreementDialog to a
         * single showing.
         */
        private val removeFolderIconGuideKey = "key_remove_folder_icon_guide"
    }
}
