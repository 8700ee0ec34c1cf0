/*
 * Names the stacking direction of grouped components (column, row or unknown), each with a display
 * name, and can swap row and column.
 */
package com.huawei.snap.chat.ux.enums;

/**
 * 堆叠方向枚举
 */

public enum GroupDirection {
    /**
     * 堆叠方向为上下
     */

    COLUMN("Column"),

    /**
     * 堆叠方向为左右
     */

    ROW("Row"),

    /**
     * 堆叠方向未明确
     */

    UNKNOWN("Other");

    /**
     * 名称
     */

    private final String name;

    public String getName() {
        return name;
    }

    /**
     * 反转堆叠枚举值
     *
     * @return 反转后堆叠枚举值
     */
    public GroupDirection reverseDirection() {
        // Compares by display name, so ROW gives COLUMN, COLUMN gives ROW, and UNKNOWN stays
        // UNKNOWN.
        if (name.equals(GroupDirection.ROW.getName())) {
            return GroupDirection.COLUMN;
        } else if (name.equals(GroupDirection.COLUMN.getName())) {
            return GroupDirection.ROW;
        } else {
            return GroupDirection.UNKNOWN;
        }
    }

    GroupDirection(String name) {
        this.name = name;
    }
}
