/*
 * True when a level's priority is below ERROR's; Logger then skips the file.
 */
package com.rentanor.fishingrod.logging

object LevelFilter {

    private var minLevel = LogLevel.ERROR

    fun isLoggable(target: LogLevel): Boolean {
        return target.priority() < minLevel.priority()
    }

}
