/*
 * Hands work either to one cached thread pool shared by every caller or to the main thread through
 * a single handler bound to the main looper; tasks in the pool run in no fixed order.
 */
package com.rentanor.fishingrod.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtil {

    private val mainHandler = Handler(Looper.getMainLooper())

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun runInBackground(r: Runnable) {
        executor.execute(r)
    }

    fun runInBackground(fn: () -> Unit) {
        executor.execute(fn)
    }

    fun runOnMainThread(r: Runnable) {
        // On the main thread the runnable runs at once, inside the caller; from any other thread
        // it is queued to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run() else mainHandler.post(r)
    }

    fun runOnMainThread(fn: () -> Unit) {
        runOnMainThread(Runnable(fn))
    }

    fun runOnMainThreadDelayed(r: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(r, delayMillis)
    }
}
