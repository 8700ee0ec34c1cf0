package com.huawei.extension.utils;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * Time helpers of the extension mode.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * Milliseconds from now to the next time the clock shows hour:minute (today, or tomorrow when that time has
     * passed).
     *
     * @param hour hour of day
     * @param minute minute of hour
     * @return delay in milliseconds
     */
    public static long getFirstTriggerDelay(int hour, int minute) {
        LocalDateTime now = LocalDateTime.now();
        // Hour and minute wrap, so 25 means 1. Negative values stay negative, and withHour then
        // throws DateTimeException.
        LocalDateTime next = now.withHour(hour % 24).withMinute(minute % 60).withSecond(0).withNano(0);
        // When the target time is now or already past, tomorrow is used, so the delay is never
        // zero. For example, at 23:30:00 a target of 8:00 gives 30,600,000 ms.
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        return Duration.between(now, next).toMillis();
    }
}
