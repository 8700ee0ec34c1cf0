/*
 * Stops a repeated CodeAgent or CodeMate tool call. When operation is repeat, it reads the first
 * tool_result entry and fails with a resultMsg saying the repetition limit was reached, quoting
 * the user's feedback if there is any. Other operations, and an empty tool_result, pass.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.tool.ToolsType;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AgentToolRepeatCheckHandle extends AgentModeHandler {

    protected AgentToolRepeatCheckHandle() {
        this.agentValidationMap = new HashMap<>();
        this.agentValidationMap.put("CodeAgent", this::codeAgentRepeatCheck);
        this.agentValidationMap.put("CodeMate", this::codeAgentRepeatCheck);
    }

    private boolean codeAgentRepeatCheck(JSONObject jsonObject, Project myProject) {
        if (!"repeat".equals(jsonObject.getString("operation"))) {
            return true;
        }
        JSONObject requestBody = jsonObject.getJSONObject("requestBody");
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return true;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return true;
        }
        String toolName = toolResult.getString("name");
        // For ask_followup_question, feedback is read as a plain string rather than as the array
        // used for other tools.
        if (ToolsType.ASK_FOLLOWUP_QUESTION.getToolName().equals(toolName)) {
            resultMsg = generateResultMsg(toolResult.getString("feedback"), toolName);
            return false;
        }
        // A missing feedback array or value object raises NullPointerException in the lines below,
        // while an empty array passes the check.
        JSONArray feedbackArr = toolResult.getJSONArray("feedback");
        if (feedbackArr.isEmpty()) {
            return true;
        }
        JSONObject inputText = JSONObject.parseObject(JSON.toJSONString(feedbackArr.get(0)));
        if (Objects.isNull(inputText)) {
            return true;
        }
        JSONObject valueObj = inputText.getJSONObject("value");

        String userFeedBackMsg = valueObj.getString("input");
        resultMsg = generateResultMsg(userFeedBackMsg, toolName);
        return false;
    }

    private String generateResultMsg(String userFeedBackMsg, String toolName) {
        // Blank feedback, null included, gives the generic text. Otherwise the feedback is
        // appended directly after the colon, e.g. stop gives "...User feedback:stop".
        if (StringUtils.isBlank(userFeedBackMsg)) {
            return String.format(USER_NOT_FEEDBACK_TEMPLATE, toolName);
        }
        return USER_FEEDBACK_TEMPLATE + userFeedBackMsg;
    }

    private static final String USER_FEEDBACK_TEMPLATE = "Tool repetition limit reached. User feedback:";

    /**
     * %S prints the tool name in upper case, e.g. read_file becomes READ_FILE.
     */
    private static final String USER_NOT_FEEDBACK_TEMPLATE = "Tool call repetition limit reached for %S. Please try "
            + "a "
            +
            "different " +
            "approach.";
}
