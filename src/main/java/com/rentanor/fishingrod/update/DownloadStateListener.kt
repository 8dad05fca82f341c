package com.rentanor.fishingrod.update

import com.rentanor.fishingrod.dialog.DownloadDialog

/**
 * Every outcome clears UpdateManager2.isUpdating, so a new download can start.
 */
class DownloadStateListener : DownloadDialog.DownloadCallback {
    override fun onSuccess() {
        UpdateManager2.isUpdating = false
    }

    override fun onFailure() {
        UpdateManager2.isUpdating = false
    }

    override fun onCancel() {
        UpdateManager2.isUpdating = false
    }
}
