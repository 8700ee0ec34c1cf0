/*
 * Keeps one shared LocalcoreTimeStamp in a static field, fills it in start and end pairs, and
 * derives the extension duration from it.
 */
package com.huawei.codemate.codecore.service;

public class LocalcoreTimeStampService {
    private static LocalcoreTimeStamp data = new LocalcoreTimeStamp();

    public static LocalcoreTimeStamp getTimeStamp() {
        return data;
    }

    public static void clear() {
        // Replaces the object rather than zeroing its fields, so a reference taken earlier from
        // getTimeStamp keeps its old values.
        data = new LocalcoreTimeStamp();
    }

    public static void setLocalCoreTime(long startTime, long endTime) {
        data.setLocalCoreStartTime(startTime);
        data.setLocalCoreEndTime(endTime);
    }

    public static void setLocalCodeSearchTime(long startTime, long endTime) {
        data.setLocalCodeSearchStartTime(startTime);
        data.setLocalCodeSearchEndTime(endTime);
    }

    public static void setExtensionTime(long startTime, long endTime) {
        data.setExtensionStartTime(startTime);
        data.setExtensionEndTime(endTime);
    }

    /**
     * The result is end minus start: start 1000 and end 1250 give 250. If setExtensionTime has not
     * run since the last clear, both fields are 0 and the result is 0.
     */
    public static long getExtensionTime() {
        return data.getExtensionEndTime() - data.getExtensionStartTime();
    }

}
