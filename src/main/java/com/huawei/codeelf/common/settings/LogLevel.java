/*
 * Names the log levels with display text; getByName matches that text ignoring case and falls back
 * to INFO for unknown or null names, e.g. "debug" gives DEBUG and "trace" gives INFO.
 */
package com.huawei.codeelf.common.settings;

import java.util.Arrays;

/**
 * 日志等级
 *
 */
public enum LogLevel {

    /**
     * Debug
     */
    DEBUG("Debug"),
    /**
     * Info
     */
    INFO("Info"),
    /**
     * Error
     */
    ERROR("Error"),
    /**
     * Off
     */
    OFF("Off"),
    ;

    private String level;

    LogLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return this.level;
    }

    public static LogLevel getByName(String name) {
        return Arrays.stream(LogLevel.values()).filter(item -> item.getLevel().equalsIgnoreCase(name)).findFirst().orElse(INFO);
    }

    public String getLevel() {
        return level;
    }
}
