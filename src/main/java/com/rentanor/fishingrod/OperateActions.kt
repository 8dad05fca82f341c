/*
 * Holds fixed operation name strings: run, open, install, update and main page.
 */
package com.rentanor.fishingrod

object OperateActions {
    val operateName = "operate"
    val runName = "run"
    val openName = "open"
    val installName = "inst"
    val updateName = "update"
    val mainPageName = "main_page"
}
