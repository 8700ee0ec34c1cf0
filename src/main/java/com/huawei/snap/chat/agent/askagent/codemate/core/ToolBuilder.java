/*
 * Describes a tool to the model by name, description, kind and parameter schema; validate checks
 * parameters, and build turns checked parameters into a ToolInvocation or throws
 * ValidationException.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.Map;

/**
 * 工具定义：名称、描述、参数 schema，校验参数并生成调用
 *
 * @param <P> 参数类型
 * @param <R> 结果类型
 */
public interface ToolBuilder<P, R extends ToolResult> {
    String getName();

    String getDisplayName();

    String getDescription();

    ToolKind getKind();

    Map<String, Object> getParameterSchema();

    ValidationResult validate(P params);

    ToolInvocation<P, R> build(P params) throws ValidationException;
}
