/*
 * Shows the app's splash, asks AdLoader for the ad configuration and, depending on the mainSplash
 * src, loads a Baidu or Tencent splash ad into container or goes straight on. canFinish is a
 * two-step gate shared by the activity and both ad listeners: the first event (resume, ad
 * dismissal, ad failure, skip) only sets it, and the second starts LauncherFolderActivity and
 * finishes. onPause clears it, so a user who taps an ad and leaves must have the ad dismissed and
 * come back before the launcher opens.
 */
package com.rentanor.fishingrod.ad

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.rentanor.fishingrod.AdEvents
import com.rentanor.fishingrod.BaseActivity
import com.rentanor.fishingrod.OperateActions
import com.rentanor.fishingrod.R
import com.rentanor.fishingrod.dualspace.LauncherFolderActivity
import com.rentanor.fishingrod.ext.lazyActivityView
import com.rentanor.fishingrod.logging.Logger
import com.rentanor.fishingrod.report.StatisticsReporter
import com.baidu.mobads.SplashAd
import com.baidu.mobads.SplashAdListener
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk25.coroutines.onClick

class SplashActivity : BaseActivity() {

    companion object {
        val tag = "SplashActivity"
    }


    /** Holds the ad SDK's splash view. */
    val container: FrameLayout by lazyActivityView()
    /** Skip label; the Tencent SDK takes it as its skip area, the Baidu path wires it itself. */
    val skip: TextView by lazyActivityView()
    /** The app's own splash, hidden once an ad is presented. */
    val intrinsic: View by lazyActivityView()

    private var baiduSplash: SplashAd? = null
    /**
     * True once one of the two needed events has happened; onResume always leaves it true and
     * onPause always clears it.
     */
    var canFinish = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        fetchAdConfig()

        StatisticsReporter.recordBehaviour(OperateActions.operateName, OperateActions.openName)
    }

    // Enters the launcher on the second call; the first call only marks it as ready.
    private fun tryEnterLauncher() {
        if (canFinish) {
            startActivity(Intent(this, LauncherFolderActivity::class.java))
            finish()
        } else {
            canFinish = true
        }
    }

    private fun fetchAdConfig() {
        AdLoader.fetchConfig {
            // The thread that runs the callback is chosen by ServerRequester, and the branches
            // create SDK ad views and touch views, so the work is posted to the UI thread.
            runOnUiThread {
                // Null when the fetch failed or the placement is missing; that case, and any
                // unknown src, falls through to tryEnterLauncher.
                val adSource = AdLoader.config?.optJSONObject(AdLoader.PlacementIds.mainSplashPlacement)?.optString("src")
                when (adSource) {
                    AdLoader.AdSource.baiduSource -> loadBaiduSplash()
                    AdLoader.AdSource.tencentSource -> loadTencentSplash()
                    else -> {
                        tryEnterLauncher()
                    }
                }

            }
        }
    }

    private fun loadTencentSplash() {
        SplashAD(this, container, skip, AdIds.TencentAdIds.appId,
                AdIds.TencentAdIds.splashPosId, object : SplashADListener {

            override fun onADExposure() {

            }

            // Same gate as tryEnterLauncher: if the activity was paused by an ad click, the flag
            // is false, so dismissal only sets it and onResume enters the launcher later.
            override fun onADDismissed() {
                Logger.info(tag, "tencent onADDismissed")
                if (canFinish) {
                    tryEnterLauncher()
                } else {
                    canFinish = true
                }
            }

            override fun onADPresent() {
                Logger.info(tag, "tencent onADPresent")
                intrinsic.visibility = View.INVISIBLE
                StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainShow)

            }

            override fun onNoAD(error: AdError) {
                Logger.info(tag, "tencent onNoAD ${error.errorCode} ${error.errorMsg}")
                tryEnterLauncher()
                StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainNone)
            }

            override fun onADClicked() {
                Logger.info(tag, "tencent onAdClicked ")
                StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainClick)
            }

            override fun onADTick(remain: Long) {
                Logger.info(tag, "tencent onAdTick $remain ")
                // remain is in milliseconds and rounded up to whole seconds, e.g. 4300 ms shows 5
                // and 300 ms shows 1.
                skip.text = getString(R.string.skip_text, (remain / 1000) + 1)
            }

        }, 5000)
        StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainLoad)


    }

    private fun loadBaiduSplash() {
        val baiduSplashListener = BaiduSplashListener(this)

        baiduSplash = SplashAd(this, container, baiduSplashListener, AdIds.BaiduAdIds.splashAdId, true)
        StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainLoad)

    }

    class BaiduSplashListener(private val activity: SplashActivity) : SplashAdListener {
        /**
         * Set by the skip label; once true, the SDK's later dismissal is ignored, so the skip's
         * own tryEnterLauncher call is not followed by a second one.
         */
        var skipped = false

        override fun onAdFailed(p0: String?) {
            Logger.info(tag, "baidu onAdFailed $p0")
            activity.tryEnterLauncher()
            StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainNone)
        }

        override fun onAdDismissed() {
            Logger.info(tag, "baidu onAdDismissed")
            if (skipped)
                return
            if (activity.canFinish) {
                activity.tryEnterLauncher()
            } else {
                activity.canFinish = true
            }
        }

        override fun onAdPresent() {
            Logger.info(tag, "baidu onAdPresent")
            activity.intrinsic.visibility = View.INVISIBLE

            // The Baidu SDK is not given the skip view, so the label is wired here; a tap counts
            // as one gate event, like a dismissal.
            activity.skip.onClick {
                Logger.info(tag, "skip")
                skipped = true
                activity.tryEnterLauncher()
            }
            GlobalScope.launch(Dispatchers.Main) {
                // Counts the label down from 5 to 0, six values one second apart; it only changes
                // text and does not end the splash.
                for (i in 5 downTo 0) {
                    activity.skip.text = activity.getString(R.string.skip_text, i)
                    delay(1000)
                }
            }
            StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainShow)

        }

        override fun onAdClick() {

            Logger.info(tag, "baidu onAdClick")
            StatisticsReporter.recordBehaviour(AdEvents.adTag, AdEvents.splashMainClick)

        }


    }

    /**
     * Returning after a clicked ad was dismissed finds canFinish true and enters the launcher;
     * otherwise this resume counts as the first gate event.
     */
    override fun onResume() {
        super.onResume()
        if (canFinish) {
            tryEnterLauncher()
        }
        canFinish = true
    }

    override fun onPause() {
        super.onPause()
        // Resets the gate while the screen is hidden, e.g. behind a clicked ad's page.
        canFinish = false

    }

    // The back key is swallowed while the splash is shown.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        // Set only on the Baidu path; the Tencent SplashAD is not kept in a field.
        baiduSplash?.destroy()
        super.onDestroy()
    }

}
