/*
 * Operating system names as lower-case strings; Jackson uses toString for output and fromValue for
 * input.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Operating system names as the page knows them
 */
public enum Platform {
    AIX("aix"),
    DARWIN("darwin"),
    FREEBSD("freebsd"),
    LINUX("linux"),
    OPENBSD("openbsd"),
    SUNOS("sunos"),
    WIN32("win32"),
    UNKNOWN("unknown");

    private final String value;

    Platform(String value) {
        this.value = value;
    }

    @JsonCreator
    public static Platform fromValue(String value) {
        // A linear scan; any string not listed, null included, falls back to UNKNOWN instead of
        // failing.
        for (Platform platform : values()) {
            if (platform.value.equals(value)) {
                return platform;
            }
        }
        return UNKNOWN;
    }

    @Override
    @JsonValue
    public String toString() {
        return value;
    }
}
