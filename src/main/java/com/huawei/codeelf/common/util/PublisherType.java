package com.huawei.codeelf.common.util;

/**
 * Kinds of feature that publish results.
 */
public enum PublisherType {

    // 自动修复
    FIXBOT,
    // 语音重构
    REFACTOR,
    // 无代码单元测试
    UTBOT,
    // 风险代码报告检查
    RISKY_CODE
}
