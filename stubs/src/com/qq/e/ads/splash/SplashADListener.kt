/*
 * Stand-in for the Tencent (GDT) ad SDK's splash listener: the events of one splash ad, called on
 * the main thread.
 */
package com.qq.e.ads.splash

import com.qq.e.comm.util.AdError

interface SplashADListener {
    /** The splash view is in the container and visible. */
    fun onADPresent()

    /** The splash has been seen by the user (right after present). */
    fun onADExposure()

    /** Time left before the splash ends, in milliseconds; once a second while it is shown. */
    fun onADTick(remain: Long)

    /** The splash has ended, by time or by the skip area; the host may move on. */
    fun onADDismissed()

    /** No splash could be shown. */
    fun onNoAD(error: AdError)

    /** The user tapped the splash. */
    fun onADClicked()
}
