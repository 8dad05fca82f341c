package com.rentanor.fishingrod.update

import com.rentanor.fishingrod.dialog.DownloadDialog

/**
 * Every outcome clears Update.updating, so a new download can start.
 */
class DownloadStateListener : DownloadDialog.DownloadCallback {
    override fun onSuccess() {
        Update.updating = false
    }

    override fun onFailure() {
        Update.updating = false
    }

    override fun onCancel() {
        Update.updating = false
    }
}
