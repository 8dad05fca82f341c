package com.rentanor.fishingrod.report

/**
 * One record sent to the statistics server; report() returns whether it was sent.
 */
abstract class ReportTask {
    abstract fun report(): Boolean
}
