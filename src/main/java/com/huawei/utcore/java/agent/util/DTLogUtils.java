/*
 * Logs the time elapsed between named stages, using one static timestamp and status that every
 * caller shares. initLogTime sets the starting point, and each printTimeLog reports the gap since
 * the previous call and then advances it.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.LogUtil;

import lombok.Data;

/**
 * 耗时日志工具类
 *
 */
@Data
public class DTLogUtils {

    /**
     * Until initLogTime runs, this is 0, so the first printed difference equals the current epoch
     * milliseconds.
     */
    private static long logTime = 0L;
    private static String logStatus = "";

    public DTLogUtils() {
    }

    /**
     * 日志初始化
     *
     */
    public static void initLogTime() {
        logTime = System.currentTimeMillis();
        logStatus = "DTAgentServiceStart";
    }

    /**
     * 日志打印
     *
     * @param currentStatus 当前状态
     */
    public static void printTimeLog(String currentStatus) {
        long nowTime = System.currentTimeMillis();
        LogUtil.info("STATUS::{} ===> {}, CurrentTime ===> {}ms, LastTime ===> {}ms, currentTime - lastTime = {}ms",
                logStatus, currentStatus, nowTime, logTime, nowTime - logTime);

        // Advancing both fields makes the next call measure from this stage.
        logTime = nowTime;
        logStatus = currentStatus;
    }

    /**
     * 日志打印
     *
     * @param message 日志内容
     */
    public static void printConsumerLog(String message) {
        LogUtil.info(message, new Object[0]);
    }
}
