package com.huawei.utcore.java.utils;

import java.time.LocalDate;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * 当前日期是否在指定日期之前
     *
     * @param year  输入参数 年
     * @param month 输入参数 月
     * @param dayOfMonth 输入参数 日
     * @return 当前日期是否在指定日期之前
     */
    public static boolean isBefore(int year, int month, int dayOfMonth) {
        LocalDate currentDate = LocalDate.now();
        // Uses the system default time zone. An invalid date makes LocalDate.of throw
        // DateTimeException, and equal dates return false.
        return currentDate.isBefore(LocalDate.of(year, month, dayOfMonth));
    }
}
