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
        later = time.yearDay;

        time.set(since);
        earlier = time.yearDay;

        // 跨年时加上上一年的天数（yearDay 从 0 开始）
        later = if (earlier > later) later + time.getActualMaximum(Time.YEAR_DAY) + 1 else later;

        return later - earlier;
    }
}
