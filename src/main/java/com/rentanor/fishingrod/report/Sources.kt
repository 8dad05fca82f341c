/*
 * Groups constant names used in reporting: download-state labels and package names. appPackage is
 * read from the running application's package when PackageNames is first accessed.
 */
package com.rentanor.fishingrod.report

import com.rentanor.fishingrod.App

object Sources {
    object DownloadStates {
        val virtualAppsKey = "virtual_apps"
        val startDownloadKey = "start_download"
        val downloadedKey = "downloaded"
        val installedKey = "installed"
    }

    object PackageNames {
        val appPackage = App.instance().packageName
        val dualSpacePackage = "com.ludashi.dualspace"
        val superBoostPackage = "com.ludashi.superboost"
        val benchmarkPackage = "com.ludashi.benchmark"
        val vrBenchPackage = "com.ludashi.vrbench"
    }
}
