/*
 * A pass-through activity: it starts the Intent handed to it in its extra, then closes itself.
 */
package com.rentanor.fishingrod.ad

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Starts the intent it is given under [extraLaunchIntent], then finishes.
 */
class RouteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launchIntent = intent.getParcelableExtra<Intent>(extraLaunchIntent)
        if (launchIntent != null) {
            startActivity(launchIntent)
        }
        // Called whether or not an intent was given, so the activity never stays open.
        finish()
    }

    companion object {
        const val extraLaunchIntent = "extra_launch_intent"
    }
}
