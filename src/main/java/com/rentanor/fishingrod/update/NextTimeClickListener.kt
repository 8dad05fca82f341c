/*
 * On click, saves this update's versionCode as the ignored version, so UpdateManager stops
 * downloading, notifying and prompting for it.
 */
package com.rentanor.fishingrod.update

import android.view.View
import com.rentanor.fishingrod.util.PreferenceUtil

class NextTimeClickListener(private val updateInfo: UpdateInfo) : View.OnClickListener {
    override fun onClick(v: View?) {
        PreferenceUtil.putInt(UpdatePrefs.ignoreVersionKey, updateInfo.versionCode, UpdatePrefs.updateKey)
    }
}
