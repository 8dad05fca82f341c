/*
 * Holds fixed action name strings, including a batch download name and its start value.
 */
package com.rentanor.fishingrod

object AdActions {
    val appOpenName = "appopen"

    /**
     * add
     */
    val addName = "add"

    /**
     * click
     */
    val clickName = "click"

    val batchDownloadName = "batch_download"

    val batchDownloadStart = "start"
}
