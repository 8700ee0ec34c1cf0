package com.huawei.snap.chat.ux.enums;

/**
 * PositionType的枚举类，框选style类的枚举
 */

public enum PositionType {
    /**
     * 文档流
     */

    FLOW(0),

    /**
     * 左外边距
     */

    LEFT(1),

    /**
     * 上外边距
     */

    TOP(2),

    /**
     * 宽度
     */

    WIDTH(4),

    /**
     * 高度
     */

    HEIGHT(8),

    /**
     * 最大宽度
     */

    MAX_WIDTH(16),

    /**
     * 最大高度
     */

    MAX_HEIGHT(32),

    /**
     * 宽高
     */

    SIZE(WIDTH.getValue() | HEIGHT.getValue()),

    /**
     * 坐标
     */

    COORDINATE(LEFT.getValue() | TOP.getValue()),

    /**
     * 位置
     */

    POSITION(LEFT.getValue() | TOP.getValue() | WIDTH.getValue() | HEIGHT.getValue());

    /**
     * value属性
     */

    private final int value;

    /**
     * 判断值
     *
     * @param num 输入值
     * @return 是否为当前类型
     */
    public static boolean isWidthFixed(int num) {
        // The values are bit flags and can be combined. For example, SIZE is 4|8=12, so
        // isWidthFixed(12) and isHeightFixed(12) are both true.
        return (num & WIDTH.getValue()) != 0;
    }

    /**
     * 判断值
     *
     * @param num 输入值
     * @return 是否为当前类型
     */
    public static boolean isHeightFixed(int num) {
        return (num & HEIGHT.getValue()) != 0;
    }

    /**
     * 判断值
     *
     * @param num 输入值
     * @return 是否为当前类型
     */
    public static boolean isLeftFixed(int num) {
        return (num & LEFT.getValue()) != 0;
    }

    /**
     * 判断值
     *
     * @param num 输入值
     * @return 是否为当前类型
     */
    public static boolean isTopFixed(int num) {
        return (num & TOP.getValue()) != 0;
    }

    /**
     * 判断值
     *
     * @param num 输入值
     * @return 是否为当前类型
     */
    public static boolean isMaxWidthFixed(int num) {
        return (num & MAX_WIDTH.getValue()) != 0;
    }

    /**
     * 判断值
     *
     * @param num 输入值
     * @return 是否为当前类型
     */
    public static boolean isMaxHeightFixed(int num) {
        return (num & MAX_HEIGHT.getValue()) != 0;
    }

    /**
     * The composite constants are built from earlier constants, so WIDTH, HEIGHT, LEFT and TOP
     * must be declared before SIZE, COORDINATE and POSITION.
     */
    PositionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
