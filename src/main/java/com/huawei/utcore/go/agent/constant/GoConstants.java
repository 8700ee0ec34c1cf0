/*
 * Holds Go file-name and test-name string pieces plus a key separator; the private constructor
 * blocks instantiation.
 */
package com.huawei.utcore.go.agent.constant;

/**
 * go语言常量
 */
public final class GoConstants {
    private GoConstants() {
        // 防止实例化
    }

    public static final String GO_FILE_SUFFIX = ".go";
    public static final String GO_TEST_FILE_SUFFIX = "_test";
    /**
     * The composed value is "_test.go".
     */
    public static final String GO_TEST_FILE_FULL_SUFFIX = GO_TEST_FILE_SUFFIX + GO_FILE_SUFFIX;
    public static final String TEST_METHOD_PREFIX = "Test_";
    public static final String TEST_METHOD_SUFFIX = "_a";
    public static final String KEY_SEPARATOR = "|";
}
