/*
 * Handles the plan-generation step of the test agent. execute may first pick the workflow's first
 * stage from the incoming message. It then builds an add-question request, sends it to the model
 * and records the plan end status in the persistent state. The request body comes from
 * getAddQuestionMessage, which gathers method data in IntelliJ or Go data in GoLand, and adds the
 * stored contexts in IntelliJ only.
 */
package com.huawei.snap.chat.agent.dtagent.compile.generator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.snap.chat.tool.BashTool;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.Stage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.RequestUtil;
import com.intellij.openapi.project.Project;

public class AskPlanGeneration implements BashTool {
    private final Project project;

    public AskPlanGeneration(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {}

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project) {}

    @Override
    public void rollback() {}

    @Override
    public void execute(JSONObject messageObj, Project project) {
        if (messageObj.containsKey("dtMessage")) {
            JSONObject dtMessage = messageObj.getJSONObject("dtMessage");
            String needPlan = dtMessage.getString("needPlan");
            // Only a case-insensitive "yes" selects DESIGN; any other value, or a missing needPlan
            // (null), starts at GENERATE.
            Stage firstStage = "yes".equalsIgnoreCase(needPlan) ? Stage.DESIGN : Stage.GENERATE;
            WorkFlowContext.getInstance(project).setStage(firstStage);
        }
        LogUtil.info("enter plan generation {}", messageObj);
        JSONObject message = getAddQuestionMessage(project);
        LogUtil.info("plan generation request param: " + message);
        // Sent even when getAddQuestionMessage fell back to an empty object, so an unsupported IDE
        // or a collection error still sends a request, with the body "{}".
        sendModelRequest(project, message.toJSONString());
        // Recorded after sendModelRequest returns, so an exception thrown from it leaves the end
        // status unchanged.
        DTAgentPersistentState.getInstance(project).setTaskEndProcess(DTEndStatus.PLAN.getName());
    }

    private static JSONObject getAddQuestionMessage(Project project) {
        LogUtil.info("enter getAddQuestionMessage");
        try {
            JSONObject dtMessage;
            if (CommonUtil.isInIntellij()) {
                dtMessage = DTAgentPersistentState.collectMethodNameAndParamTypes(project);
            } else if (CommonUtil.isInGoLand()) {
                dtMessage = DTAgentPersistentState.collectGoDtMessage(project);
            } else {
                return new JSONObject();
            }

            // The contexts array is always put in the request; outside IntelliJ it stays empty.
            JSONArray contexts = new JSONArray();

            if (CommonUtil.isInIntellij()) {
                contexts.add(DTAgentPersistentState.getInstance(project).getContexts());
            }

            JSONObject object = RequestUtil.buildAddQuestionMessage();
            object.put("dtMessage", dtMessage);
            object.put("contexts", contexts);
            return object;
        } catch (Exception e) {
            LogUtil.error("getAddQuestionMessage error", e);
        }
        LogUtil.info("exit getAddQuestionMessage");
        return new JSONObject();
    }


}
