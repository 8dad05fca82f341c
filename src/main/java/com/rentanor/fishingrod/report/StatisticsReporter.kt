/*
 * Sends statistics records on a background thread; callers don't wait, and the result of report()
 * is dropped.
 */
package com.rentanor.fishingrod.report

import com.rentanor.fishingrod.util.ThreadUtil

object StatisticsReporter {

    fun recordBehaviour(type: String, action: String) {
        addRecord(Behaviour(type, action))
    }

    fun addRecord(task: ReportTask) {
        ThreadUtil.runInBackground { task.report() }
    }
}
