/*
 * Counts calendar-day boundaries between two epoch-millisecond instants in the device's local time
 * zone.
 */
package com.rentanor.fishingrod.util

import android.text.format.Time

object TimeUtil {

    fun daysSince(since: Long): Int {
        return daysBetween(since, System.currentTimeMillis());
    }

    fun daysBetween(since: Long, target: Long): Int {
        val time = Time();
        var later = 0;
        var earlier = 0;
        time.set(target);
        // Each instant is turned into a Julian day using its own local GMT offset, so 23:00 to
        // 01:00 the next day gives 1, and an earlier target gives a negative count.
        later = Time.getJulianDay(target, time.gmtoff);

        time.set(since);
        earlier = Time.getJulianDay(since, time.gmtoff);

        return later - earlier;
    }
}
