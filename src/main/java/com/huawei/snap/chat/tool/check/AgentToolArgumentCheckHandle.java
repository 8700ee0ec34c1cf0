/*
 * Fails a CodeAgent or CodeMate tool call that lacks required parameters. The tool name and
 * arguments go to ToolsArguments.missingArguments. A non-empty result is stored on the message as
 * a JSON string under missing_arguments and then parsed back into a map. That map becomes a
 * resultMsg naming the missing parameter with an example call, followed by the general tool-use
 * reminder.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.tool.ToolsArguments;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class AgentToolArgumentCheckHandle extends AgentModeHandler {

    protected AgentToolArgumentCheckHandle() {
        this.agentValidationMap = new HashMap<>();
        this.agentValidationMap.put("CodeAgent", this::codeAgentcheck);
        this.agentValidationMap.put("CodeMate", this::codeAgentcheck);
    }

    private boolean codeAgentcheck(JSONObject jsonObject, Project myProject) {
        String toolName = jsonObject.getString("name");
        Map<String, Object> arguments = jsonObject.getObject("arguments", Map.class);
        Map<String, String> missingArgumentMap = ToolsArguments.missingArguments(toolName, arguments);
        // MapUtils.isNotEmpty treats a null map like an empty one, so either result passes the
        // check.
        if (MapUtils.isNotEmpty(missingArgumentMap)) {
            // The outer message object itself gains the missing_arguments entry, so anything else
            // holding it sees the entry too.
            jsonObject.put("missing_arguments", JSON.toJSONString(missingArgumentMap));
            HashMap<String, String> missingArgumentsMap =
                    (HashMap<String, String>) JSON.parseObject(jsonObject.getString("missing_arguments"),
                            HashMap.class);
            resultMsg = buildErrorMessage(missingArgumentsMap);
            return false;
        }
        return true;
    }

    private static final String RESPONSE_CONTENT_EXAMPLE =
            "The %s tool execution failed with the following error:\n<error>\n" +
                    "    Missing value for required parameter %s. Please retry with complete response.\n</error>\n" +
                    "The following is an example of the correct usage for the %s tool：\n" + "%s\n";

    private static final String RESPONSE_CONTENT = "# Reminder: Instructions for Tool Use\n            \n" +
            "Tool uses are formatted using XML-style tags. The tool name itself becomes the XML tag name.\n " +
            "Each parameter is enclosed within its own set of tags. Here's the structure:\n            \n" +
            "<actual_tool_name>\n" + "<parameter1_name>value1</parameter1_name>\n" +
            "<parameter2_name>value2</parameter2_name>\n" + "...\n" +
            "</actual_tool_name>\n            \n" +
            "Always use the actual tool name as the XML tag name for proper parsing and execution.\n";

    /**
     * Reads the keys arguments, toolName and example; toolName fills the first and third
     * placeholders. A key that is absent is formatted as the text null.
     */
    private String buildErrorMessage(Map<String, String> missArgumentsMap) {
        String arguments = missArgumentsMap.get("arguments");
        String toolName = missArgumentsMap.get("toolName");
        String example = missArgumentsMap.get("example");
        String format = String.format(RESPONSE_CONTENT_EXAMPLE, toolName, arguments, toolName, example);
        return format + RESPONSE_CONTENT;
    }
}
