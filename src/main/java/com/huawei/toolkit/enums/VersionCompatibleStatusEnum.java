/*
 * Pairs each version-compatibility state with an integer code, read back through getType: -1 for
 * NO_EXIST, 0 for INCOMPATIBLE, 1 for COMPATIBLE.
 */
package com.huawei.toolkit.enums;

public enum VersionCompatibleStatusEnum {
    NO_EXIST(-1),
    INCOMPATIBLE(0),
    COMPATIBLE(1);

    private int type;

    VersionCompatibleStatusEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
