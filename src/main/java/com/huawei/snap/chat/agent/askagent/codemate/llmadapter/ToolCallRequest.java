package com.huawei.snap.chat.agent.askagent.codemate.llmadapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 模型发起的一次工具调用
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ToolCallRequest {
    /**
     * 工具调用id
     */
    private String id;

    /**
     * 工具名
     */
    private String toolName;

    /**
     * 工具参数
     */
    private Map<String, Object> arguments;
}
