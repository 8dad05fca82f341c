/*
 * Stand-in for one Baidu native ad (com.baidu.a.a.e to its caller): a title a(), a description b()
 * and an icon address c(); a(view) records that the ad was shown in view, b(view) handles a click.
 * The plain ad of the stand-in shows the app's own icon and opens nothing.
 */
package com.baidu.a.a

import android.content.Context
import android.view.View

class e(private val title: String, private val description: String, private val iconUrl: String) {

    /** Times the ad was recorded as shown. */
    var impressions = 0
        private set

    /** Clicks handed to the ad. */
    var clicks = 0
        private set

    fun a(): String = title

    fun b(): String = description

    fun c(): String = iconUrl

    fun a(view: View) {
        impressions++
    }

    fun b(view: View?) {
        clicks++
    }

    override fun toString(): String {
        return "e{title='$title'}"
    }

    companion object {
        /**
         * The one ad a request gets: placeholder texts and the app's launcher icon as a resource
         * address.
         */
        fun plain(context: Context): e {
            val icon = "android.resource://${context.packageName}/${context.applicationInfo.icon}"
            return e("Sponsored", "A placeholder ad", icon)
        }
    }
}
