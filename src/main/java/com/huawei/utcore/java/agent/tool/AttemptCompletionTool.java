/*
 * Returns the shared task parameters with the parser's result added, tagged with the
 * attempt_completion scene.
 */
package com.huawei.utcore.java.agent.tool;

import java.util.Map;

/**
 * 工具类
 * 模型宣布修复完成
 */
public class AttemptCompletionTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        taskParameters.put("result", xmlParser.getResult());
        taskParameters.put("tool_result_scene", "attempt_completion");
        return taskParameters;
    }
}
