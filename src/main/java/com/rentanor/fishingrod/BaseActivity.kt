package com.rentanor.fishingrod

import android.app.Activity

open class BaseActivity : Activity() {

    /**
     * True once the activity is finishing or destroyed: views and dialogs must not be touched then.
     */
    fun isDead(): Boolean {
        return isFinishing || isDestroyed
    }
}
