/*
 * Stand-in for the Baidu native-ad SDK's ad loader, under the short name its caller uses
 * (com.baidu.a.a.a_2): a request delivers one plain ad to the listener on the main thread. No
 * network.
 */
package com.baidu.a.a

import android.content.Context
import android.os.Handler
import android.os.Looper

class a_2(private val context: Context, val adId: String, private val listener: a_3) {

    /**
     * Told the outcome of a request: the loaded ads, or the error.
     */
    interface a_3 {
        fun a(list: MutableList<e>)

        fun a(error: d?)
    }

    /**
     * Requests ads as [request] describes; the stand-in answers with one plain ad, posted to the
     * main thread as a real load would be.
     */
    fun a(request: f) {
        Handler(Looper.getMainLooper()).post {
            listener.a(mutableListOf(e.plain(context)))
        }
    }
}
