/*
 * Receives an update check's success flag and the UpdateInfo it produced.
 */
package com.rentanor.fishingrod.update

interface UpdateCallback {
    fun onResult(success: Boolean, result: UpdateInfo)
}
