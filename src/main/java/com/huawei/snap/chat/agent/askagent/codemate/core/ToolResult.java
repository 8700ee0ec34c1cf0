package com.huawei.snap.chat.agent.askagent.codemate.core;

import com.alibaba.fastjson.JSON;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * 工具执行结果：发给模型的内容、给页面展示的内容和错误
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ToolResult {
    /**
     * 发给模型的内容
     */
    private Object llmContent;

    /**
     * 页面展示的内容
     */
    private Object displayContent;

    /**
     * 工具名
     */
    private String name;

    /**
     * 协议版本
     */
    private String protocolVersion;

    /**
     * 错误，成功时为空
     */
    private ToolError toolError;

    /**
     * Replaces the getter Lombok would generate, so callers get an Optional, never null.
     */
    public Optional<ToolError> getToolError() {
        return Optional.ofNullable(toolError);
    }

    /**
     * 发给模型的内容，非字符串时转成 JSON
     *
     * @return 内容字符串
     */
    public String getLlmContentAsString() {
        // Null stays null and a String is returned as is. Any other object becomes fastjson JSON,
        // e.g. a map with a=1 gives {"a":1}.
        if (llmContent == null || llmContent instanceof String) {
            return (String) llmContent;
        }
        return JSON.toJSONString(llmContent);
    }

    /**
     * 成功结果
     *
     * @param content 内容，同时发给模型和页面
     * @param name 工具名
     * @param protocolVersion 协议版本
     * @return 结果
     */
    public static ToolResult success(Object content, String name, String protocolVersion) {
        // toolError stays null, so getToolError() is empty.
        return ToolResult.builder().llmContent(content).displayContent(content).name(name)
            .protocolVersion(protocolVersion).build();
    }

    /**
     * 失败结果
     *
     * @param message 错误信息
     * @param name 工具名
     * @param errorType 错误类型
     * @return 结果
     */
    public static ToolResult error(String message, String name, ToolErrorType errorType) {
        // The message goes to both the model and the page; protocolVersion stays null.
        return ToolResult.builder().llmContent(message).displayContent(message).name(name)
            .toolError(new ToolError(message, errorType)).build();
    }
}
