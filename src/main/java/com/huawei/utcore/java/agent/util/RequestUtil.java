/*
 * Builds the free-text question messages for the DT-Agent and sends the next one for a project's
 * workflow. buildAddQuestionMessage gives the fixed head, with type, agentId and reAnswer set to
 * false. nextGlobalRequest adds the workflow context's DT message and stage and the persistent
 * state's contexts, then hands the serialized message to the addQuestion callback held by the
 * workflow context. That callback must already be set on the context when nextGlobalRequest runs.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

import java.util.function.BiConsumer;

/**
 * 单测工作流 模型请求工具类
 */
public class RequestUtil {
    /**
     * DT-Agent 的 agentId
     */
    public static final String DT_AGENT_ID = "DT-Agent";

    /**
     * 构建向 DT-Agent 提问的消息（addFreeTextQuestion），调用方再补充 dtMessage 与 contexts
     *
     * @return 提问消息
     */
    public static JSONObject buildAddQuestionMessage() {
        JSONObject message = new JSONObject();
        message.put("type", "addFreeTextQuestion");
        message.put("agentId", DT_AGENT_ID);
        message.put("reAnswer", false);
        return message;
    }

    /**
     * 发起工作流的下一次全局请求：以当前阶段、DT 信息与上下文向 DT-Agent 提问
     *
     * @param project 当前项目
     */
    public static void nextGlobalRequest(Project project) {
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        JSONObject message = buildAddQuestionMessage();
        message.put("dtMessage", workFlowContext.getDtMessage());
        // The stage is sent as text, so stage 3 goes out as "3".
        message.put("stage", String.valueOf(workFlowContext.getStage()));
        JSONArray contexts = new JSONArray();
        // The stored contexts are added as a single array element, so a stored list ends up nested
        // inside the array rather than spread out.
        contexts.add(DTAgentPersistentState.getInstance(project).getContexts());
        message.put("contexts", contexts);
        LogUtil.info("nextGlobalRequest stage: {}", workFlowContext.getStage());
        BiConsumer<Project, String> addQuestion = workFlowContext.getAddQuestion();
        // The callback receives the serialized JSON text, not the object.
        addQuestion.accept(project, message.toJSONString());
    }
}
