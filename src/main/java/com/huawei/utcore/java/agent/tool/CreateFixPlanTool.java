package com.huawei.utcore.java.agent.tool;

import java.util.Map;

/**
 * 工具类
 * 记录模型给出的修复计划
 */
public class CreateFixPlanTool extends AbstractTool {
    @Override
    public Map<String, Object> execute() {
        // The handler has already put the plan into the parser; it is handed back as the fix plan
        // the next prompt shows.
        taskParameters.put("fix_plan", xmlParser.getPlan());
        // Both keys go into the shared taskParameters, which is returned itself rather than
        // copied.
        taskParameters.put("tool_result_scene", "create_fix_plan");
        return taskParameters;
    }
}
