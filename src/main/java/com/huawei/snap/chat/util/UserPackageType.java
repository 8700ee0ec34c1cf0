/*
 * Four subscription package tiers, each paired with the display label that getType returns.
 */
package com.huawei.snap.chat.util;

public enum UserPackageType {
    PACKAGE_FREE("Free"),

    PACKAGE_BASIC("Basic"),

    PACKAGE_PRO("Pro"),
    PACKAGE_ENTERPRISE("Enterprise");

    private final String type;

    UserPackageType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
