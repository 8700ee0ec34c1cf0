/*
 * Holds two shared constants, an integer limit and a plugin identifier.
 */
package com.huawei.utcore.go.agent.constant;

/**
 * 常量
 */
public interface DTConstants {
    int MAX_FIX_TIME = 2;
    /**
     * go版本插件ID
     */
    String GO_UTGEN_ID = "com.huawei.Go-UTGen";
}
