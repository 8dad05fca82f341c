/*
 * Stand-in for the Baidu ad SDK's splash listener: the events of one splash ad, called on the main
 * thread.
 */
package com.baidu.mobads

interface SplashAdListener {
    /** The splash view is in the container and visible. */
    fun onAdPresent()

    /** The splash has ended; the host may move on. */
    fun onAdDismissed()

    /** No splash could be shown; reason says why. */
    fun onAdFailed(reason: String?)

    /** The user tapped the splash. */
    fun onAdClick()
}
