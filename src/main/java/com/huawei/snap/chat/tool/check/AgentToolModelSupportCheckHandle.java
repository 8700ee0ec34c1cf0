/*
 * Fails a CodeAgent or CodeMate tool call that the current mode does not allow. It decides through
 * ModelSupportToolsEnum.isModelSupport, using the tool name, currentMode and arguments read from
 * the message. On refusal, resultMsg names the tool and the mode.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import java.util.HashMap;

public class AgentToolModelSupportCheckHandle extends AgentModeHandler {

    protected AgentToolModelSupportCheckHandle() {
        this.agentValidationMap = new HashMap<>();
        this.agentValidationMap.put("CodeAgent", this::codeAgentModelSupportCheck);
        this.agentValidationMap.put("CodeMate", this::codeAgentModelSupportCheck);
    }

    private boolean codeAgentModelSupportCheck(JSONObject jsonObject, Project myProject) {
        String toolName = jsonObject.getString("name");
        String currentMode = jsonObject.getString("currentMode");
        JSONObject arguments = jsonObject.getJSONObject("arguments");
        if (!ModelSupportToolsEnum.isModelSupport(toolName, currentMode, arguments)) {
            resultMsg = buildErrorMessage(toolName, currentMode);
            return false;
        }
        return true;
    }

    /**
     * The doubled backslashes put a literal backslash-n into the message rather than a line break.
     */
    private static final String MODEL_NOT_SUPPORT_TEMPLATE = "The tool execution failed with the following error:" +
            "\\n<error>\\nTool %s is not allowed in %s mode.\\n</error>";

    private String buildErrorMessage(String toolName, String currentMode) {
        return String.format(MODEL_NOT_SUPPORT_TEMPLATE, toolName, currentMode);
    }
}
