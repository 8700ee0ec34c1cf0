package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 工具执行结果
 */
@Data
public class ToolResult {
    /**
     * 工具名
     */
    private String name;

    /**
     * 结果
     */
    private String result;

    /**
     * 参数
     */
    private String arguments;
}
