/*
 * Tool that forwards its incoming message and the call's project to
 * DTAgentWorkflow.extractUncoveredCodeLines; its permission and rollback hooks are empty.
 */
package com.huawei.snap.chat.agent.dtagent.compile.tool;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.compile.workflow.DTAgentWorkflow;
import com.huawei.snap.chat.tool.BashTool;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提取未覆盖的代码行.
 */
public class ExtractFailedUtFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ExtractFailedUtFileTool.class);
    private Project project;


    public ExtractFailedUtFileTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void rollback() {

    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        // Uses the project passed to this call, not the one given to the constructor.
        DTAgentWorkflow.extractUncoveredCodeLines(project, messageObj);
    }
}
