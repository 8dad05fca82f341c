package com.rentanor.fishingrod.logging

/**
 * The level of a log entry, from the least to the most severe.
 */
enum class LogLevel(private val priority: Int, private val label: String) {
    DEBUG(3, "D"),
    INFO(4, "I"),
    WARN(5, "W"),
    ERROR(6, "E");

    /**
     * A higher value is more severe; LevelFilter compares levels by it.
     */
    fun priority(): Int = priority

    /**
     * The short name written at the start of each log file line.
     */
    fun label(): String = label
}
