package com.huawei.snap.chat.agent.askagent.codemate.core;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 工具错误
 */
@Data
@AllArgsConstructor
public class ToolError {
    /**
     * 错误信息
     */
    private String message;

    /**
     * 错误类型
     */
    private ToolErrorType type;
}
