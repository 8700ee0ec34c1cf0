/*
 * Turns a user's refusal of a CodeAgent tool call into a prompt for the model. The constructor
 * registers a validator under "CodeAgent" in agentValidationMap. isSupport accepts ask agents or
 * any agent id present in that map. The validator returns true for any operation other than "no".
 * For "no" it builds resultMsg from the first tool_result entry and its first feedback, then
 * returns false.
 */
package com.huawei.snap.chat.agent.codeagent.tools.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.tool.check.AgentModeHandler;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.collections4.CollectionUtils;

public class CodeAgentToolRejectHandle extends AgentModeHandler {
    /**
     * The first %s is the tool name and the second is the user's feedback text.
     */
    private static final String REJECT_PROMPT_TEMPLATE = "Tool %s was interrupted and not executed because the user refused to execute the tool. The user's feedback is %s. Please continue to complete the task based on the user's feedback.";

    /**
     * 先判断是不是问答模式
     */
    @Override
    protected boolean isSupport(String agentId, Project myProject) {
        // Ask agents are accepted even though no validator is registered for their id.
        if (AgentUtil.isAskAgent(myProject, agentId)) {
            return true;
        }
        return agentValidationMap != null && agentValidationMap.containsKey(agentId);
    }

    protected CodeAgentToolRejectHandle() {
        agentValidationMap = new HashMap<>();
        agentValidationMap.put("CodeAgent", (BiFunction<JSONObject, Project, Boolean>) this::codeAgentReject);
    }

    private boolean codeAgentReject(JSONObject jsonObject, Project myProject) {
        return rejected(jsonObject, myProject);
    }

    private boolean rejected(JSONObject messageObj,Project project){
        String operation = messageObj.getString("operation");
        // A missing operation is also not "no", so the call proceeds.
        if (!"no".equals(operation)) {

            return true;
        }

        // 用户拒绝执行
        JSONObject requestBody = messageObj.getJSONObject("requestBody");

        // 用户拒绝后，根据用户输入构建上下文，以便于之后发起问答命令
        initToolResult(requestBody);

        // The same object is stored back under the same key it was read from.
        messageObj.put("requestBody", requestBody);

        return false;
    }

    private void initToolResult(JSONObject requestBody) {
        //获取json中的tool_result
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        // Only the first tool_result entry under taskParameters is used; an empty or absent array
        // leaves resultMsg untouched.
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }

        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        String toolName = toolResult.getString("name");
        // A fallback message is set before the feedback is parsed, so every early return or
        // exception still leaves a usable resultMsg.
        resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, "Currently, the user's feedback is obtained.");
        try {
            JSONArray feedbackArr = toolResult.getJSONArray("feedback");
            if (feedbackArr.isEmpty()) {
                return;
            }
            // The first feedback entry is serialized and reparsed so it can be read as a
            // JSONObject whatever its stored type. The expected shape is {"value":{"input":...}}.
            JSONObject inputText = JSONObject.parseObject(JSON.toJSONString(feedbackArr.get(0)));
            if (Objects.isNull(inputText)) {
                return;
            }
            JSONObject valueObj = inputText.getJSONObject("value");
            // For example, tool name "read" with input "use another file" gives "Tool read was
            // interrupted ... The user's feedback is use another file. Please continue ...".
            resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, valueObj.getString("input"));
        } catch (Exception e) {
            // Any exception while reading the feedback, such as a missing array or value object,
            // falls back to the placeholder message.
            resultMsg = String.format(REJECT_PROMPT_TEMPLATE, toolName, "Currently, the user's feedback is obtained.");
        }
    }
}
