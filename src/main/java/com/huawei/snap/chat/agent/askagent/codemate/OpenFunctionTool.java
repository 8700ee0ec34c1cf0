/*
 * Answers an agent's open-function call by looking up each requested function's implementation in
 * the project and sending the results back to the model in the request body. Preview, permissions
 * and rollback do nothing; all the work is in execute, which replaces the incoming tool_result
 * entries with copies carrying a result and a mapped status.
 */
package com.huawei.snap.chat.agent.askagent.codemate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.util.MethodExtractorUtil;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenFunctionTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(OpenFunctionTool.class);
    private final Project project;

    public OpenFunctionTool(Project project){
        this.project = project;
    }

    @Override
    public void getPermissions() {
        return;
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject params,Project project) {
        return;
    }

    @Override
    public void rollback() {
        return;
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        log.info("begin open function tool execution");
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        // The tool flag is already set when a request without taskParameters returns here, and
        // nothing is sent to the model.
        if (taskParameters==null){
            return;
        }
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        List<JSONObject> results = new ArrayList<>();
        for (Object toolResultObj:toolResultList) {
            // The round trip through a JSON string gives a separate JSONObject for each entry,
            // whatever its original type, so the fields put below go onto this copy, which is what
            // gets collected.
            JSONObject toolResults = JSONObject.parseObject(JSON.toJSONString(toolResultObj));
            JSONObject arguments = toolResults.getJSONObject("arguments");
            String path = arguments.getString("path");
            String signature = arguments.getString("function_signature");
            String result;
            try {
                result = MethodExtractorUtil.getImplBySignature(project, path, signature);
            }catch (Exception e){
                log.error("open function failed due to: {}",e.getMessage(),e);
                result = "open function failed due to: " + e.getMessage();
            }
            toolResults.put("result", result);
            String status = toolResults.getString("status");
            // Only a status of exactly ok maps to approve; anything else, including none, maps to
            // reject.
            toolResults.put("status",  "ok".equals(status) ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus());
            results.add(toolResults);
        }
        requestBody.put("currentMode",messageObj.getString("currentMode"));
        taskParameters.put("tool_result", results);
        requestBody.put("taskParameters", taskParameters);
        //本地操作返回给agent的回复
        if(AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)){
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        sendModelRequest(project,requestBody.toJSONString());
    }
}
