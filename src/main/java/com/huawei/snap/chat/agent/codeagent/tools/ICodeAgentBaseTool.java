package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Agent basic tool interface.
 */
public interface ICodeAgentBaseTool {
    /**
     * Obtain the operation permission of the tool.
     */
    default void getPermissions(){}

    /**
     * Preview the tool operation result.
     * @param item Parameters to be invoked.
     * @param project current project
     */
    default void preview(ModelOutPut item, JSONObject toolParams, Project project,
                         RequestDottingInfoBuilder requestDottingInfo){}
    /**
     * Entry point for all tool execution
     * @param messageObj All parameters, including the request body and parameters.
     * @param project current project.
     * @param toolUse Parameters of the tool to be invoked.
     * @return result
     */
    String execute(JSONObject messageObj, Project project, JSONObject toolUse);

    /**
     * Report dotting information
     */
    void dotSave(JSONObject agentParams, String newString, @NotNull Project project, boolean isAutoAgree);
}
