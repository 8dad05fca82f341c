/*
 * Stand-in for the Tencent (GDT) ad SDK's ADSize: the size asked of a native express ad, in dp,
 * or FULL_WIDTH / AUTO_HEIGHT.
 */
package com.qq.e.ads.nativ

class ADSize(val width: Int, val height: Int) {
    companion object {
        /** As wide as the container. */
        const val FULL_WIDTH = -1

        /** As tall as the ad's content. */
        const val AUTO_HEIGHT = -2
    }
}
