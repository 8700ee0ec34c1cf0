/*
 * Holds the string inputs for a unit-test prompt: JUnit version, mock framework, method and class
 * placeholder markers, branch and method code, constructor and extra context. Lombok generates the
 * accessors, equals, hashCode and toString, and its setters return this so calls can be chained.
 */
package com.huawei.aicoder.ut.ut.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UTPromptRequest {
    /**
     * junit版本
     */
    private String junitVersion;

    /**
     * mock框架类型
     */
    private String mockFramework;

    /**
     * 方法占位标识
     */
    private String methodPlaceholder;

    /**
     * 类占位标识
     */
    private String classPlaceholder;

    /**
     * 分支信息
     */
    private String branchContext;

    /**
     * 方法代码
     */
    private String methodContext;

    /**
     * 构造器
     */
    private String constructor;

    /**
     * 追加的上下文
     */
    private String appendContext;
}
