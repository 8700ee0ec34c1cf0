package com.huawei.utcore.java.agent.bean;

/**
 * fix阶段
 */
public enum FixStage {
    /**
     * Fix stages in declaration order.
     */
    LOCAL_FIX,
    FIX_V1,
    FIX_V2,
}
