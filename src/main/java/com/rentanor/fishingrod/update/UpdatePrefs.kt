/*
 * Preference key names for update state, such as last notification and ignored version.
 */
package com.rentanor.fishingrod.update

object UpdatePrefs {
    val updateKey = "update";

    val lastNotifyKey: String = "last_notify";
    val ignoreVersionKey: String = "ignore_this_version";
}
