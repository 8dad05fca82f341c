package com.rentanor.fishingrod.download

/**
 * The states of a download task.
 */
object DownloadStatus {
    const val none = 0
    const val waiting = 1
    const val downloading = 2
    const val success = 3
    const val error = 4
    const val paused = 5
    const val removed = 6
    const val installed = 7
}
