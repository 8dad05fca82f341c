/*
 * Stand-in for the Tencent (GDT) ad SDK's NativeExpressAD: loadAD delivers one plain ad view to the
 * listener on the main thread. No network.
 */
package com.qq.e.ads.nativ

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.qq.e.comm.util.AdError

class NativeExpressAD(private val context: Context, private val adSize: ADSize, val appId: String,
                      val posId: String, private val listener: NativeExpressADListener) {

    /**
     * Told what happens to the load and to each ad view.
     */
    interface NativeExpressADListener {
        fun onADLoaded(list: List<NativeExpressADView>?)

        fun onRenderFail(p0: NativeExpressADView?)

        fun onRenderSuccess(p0: NativeExpressADView?)

        fun onADExposure(p0: NativeExpressADView?)

        fun onADClicked(p0: NativeExpressADView?)

        fun onADClosed(p0: NativeExpressADView?)

        fun onADLeftApplication(p0: NativeExpressADView?)

        fun onADOpenOverlay(p0: NativeExpressADView?)

        fun onADCloseOverlay(p0: NativeExpressADView?)

        fun onNoAD(p0: AdError?)
    }

    /**
     * Asks for [count] ads; the stand-in has one plain ad to give, posted to the main thread as a
     * real load would be.
     */
    fun loadAD(count: Int) {
        Handler(Looper.getMainLooper()).post {
            listener.onADLoaded(listOf(NativeExpressADView(context, adSize, listener)))
        }
    }
}
