/*
 * Choices for how branch dependencies are taken: automatic, all, or incremental.
 */
package com.huawei.utcore.common.bean;

/**
 * ut水晶球分支依赖策略设置枚举
 *
 */
public enum  BranchStrategyEnum {

    AUTO,
    ALL,
    INCREMENTAL;
}
