/*
 * Lombok data bean for one workflow node; inputs and outputs are kept as untyped objects.
 */
package com.huawei.snap.chat.tool.mcp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工作流节点
 */
@Data
@NoArgsConstructor
public class DifyWorkflow {
    /**
     * 标题
     */
    private String title;

    /**
     * 状态
     */
    private String status;

    /**
     * 来源
     */
    private String from;

    /**
     * 耗时
     */
    private String elapsedTime;

    /**
     * 输入
     */
    private Object inputs;

    /**
     * 输出
     */
    private Object outputs;

    /**
     * Builds a node from title, status and outputs only; source, elapsed time and inputs stay
     * null.
     */
    public DifyWorkflow(String title, String status, Object outputs) {
        this.title = title;
        this.status = status;
        this.outputs = outputs;
    }
}
