/*
 * Turns an IDE DT-Agent message into the parameters of a unit-test request in two steps. First,
 * setValueMap copies chosen message keys into valueMap, lifts string fields out of dtMessage, and
 * builds contexts from the source file when the message has none. Then setTaskParameters reads
 * those camel-case keys back out under snake-case names, filling absent keys with empty strings or
 * with the project's WorkFlowContext frameworks. setWorkFlowParameters stores the message and its
 * dtMessage in that per-project context.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.bean.IdeNameEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

import java.util.Map;

/**
 * agent pre 工具类
 * 整理 IntelliJ 中 DT-Agent 请求的参数
 */
public class AgentPreProcessUtil {
    /**
     * The top-level message, dtMessage and valueMap all use this one key, so each source writes
     * the same slot.
     */
    private static final String ORIGIN_FILE_KEY = "filePath";

    /**
     * 云端UT请求参数
     *
     * @param valueMap          valueMap
     * @param jsonObjectMessage 入参
     * @param project           当前项目
     */
    public static void setValueMap(Map<String, Object> valueMap, JSONObject jsonObjectMessage, Project project) {
        // Only keys that are present are copied, and their values are stored unchanged. A present
        // contexts key with a null value therefore still leaves contexts null, which triggers the
        // file fallback below.
        String[] keys = {"contexts", "fixTime", "testFileContent", "errorMsg", "oriTestFileContent", "dtDotParam",
            "cropTestFileContent"};
        for (String key : keys) {
            if (jsonObjectMessage.containsKey(key)) {
                valueMap.put(key, jsonObjectMessage.get(key));
            }
        }
        // Only the presence of the key matters; the task is always "dt-generate".
        if (jsonObjectMessage.containsKey("menuTask")) {
            valueMap.put("menuTask", "dt-generate");
        }
        // A filePath inside dtMessage is applied below and overrides this top-level value.
        if (jsonObjectMessage.containsKey(ORIGIN_FILE_KEY)) {
            valueMap.put(ORIGIN_FILE_KEY, jsonObjectMessage.get(ORIGIN_FILE_KEY));
        }
        if (jsonObjectMessage.containsKey("dtMessage")) {
            JSONObject dtMessage = jsonObjectMessage.getJSONObject("dtMessage");
            valueMap.put("dtMessage", dtMessage);
            String[] dtKeys = {ORIGIN_FILE_KEY, "innerClassName", "methodName", "paramTypes", "needPlan", "crossMock",
                "testFramework", "mockFramework"};
            for (String key : dtKeys) {
                if (dtMessage.containsKey(key)) {
                    // Values are taken through getString, so a boolean needPlan true is stored as
                    // the text "true".
                    valueMap.put(key, dtMessage.getString(key));
                }
            }
        }
        // Without contexts from the IDE message, the source file itself is sent as the context.
        Object filePath = valueMap.get(ORIGIN_FILE_KEY);
        if (valueMap.get("contexts") == null && filePath != null) {
            try {
                JSONArray contexts = new JSONArray();
                // The single context from the source file is wrapped in a one-element array. If it
                // throws, contexts stays unset and the error is only logged.
                contexts.add(AgentPreProcessSubUtil.getContexts(filePath.toString(), project));
                valueMap.put("contexts", contexts);
            } catch (RuntimeException e) {
                LogUtil.error("setValueMap getContexts fail ", e);
            }
        }
    }

    /**
     * 拼接DT请求参数
     *
     * @param taskParameters 要拼接的参数
     * @param valueMap       valueMap
     * @param project        当前项目
     */
    public static void setTaskParameters(Map<String, Object> taskParameters, Map<String, Object> valueMap,
        Project project) {
        Object reAnswer = valueMap.get("reAnswer");
        // A Boolean true skips the whole method and leaves taskParameters untouched; a string
        // "true" does not count.
        if (reAnswer instanceof Boolean && (Boolean) reAnswer) {
            return;
        }
        if (valueMap.get("contexts") != null) {
            taskParameters.put("contexts", valueMap.get("contexts"));
        }
        // The same paramTypes value fills both parameter_types and parameters_definitions_str.
        taskParameters.put("parameter_types", valueMap.getOrDefault("paramTypes", ""));
        taskParameters.put("parameters_definitions_str", valueMap.getOrDefault("paramTypes", ""));
        taskParameters.put("source_method_name", valueMap.getOrDefault("methodName", ""));
        taskParameters.put("inner_class_name", valueMap.getOrDefault("innerClassName", ""));
        taskParameters.put("file_path", valueMap.getOrDefault(ORIGIN_FILE_KEY, ""));
        if (valueMap.containsKey("needPlan")) {
            taskParameters.put("need_plan", valueMap.get("needPlan"));
        }
        if (valueMap.containsKey("fixTime")) {
            // This runs after file_path is set above, so any fixTime entry blanks a file path that
            // was already present.
            taskParameters.put("file_path", "");
        }
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        // The context's framework is used only when valueMap lacks the key; a null framework in
        // the context becomes "".
        taskParameters.put("test_framework", valueMap.getOrDefault("testFramework",
            workFlowContext.getTestFramework() == null ? "" : workFlowContext.getTestFramework()));
        taskParameters.put("test_mock", valueMap.getOrDefault("mockFramework",
            workFlowContext.getMockFramework() == null ? "" : workFlowContext.getMockFramework()));
        taskParameters.put("cross_mock", valueMap.getOrDefault("crossMock", ""));
        taskParameters.put("ori_test_file_content", valueMap.getOrDefault("oriTestFileContent", ""));
        taskParameters.put("fixed_test_file_content", valueMap.getOrDefault("testFileContent", ""));
        taskParameters.put("crop_test_file_content", valueMap.getOrDefault("cropTestFileContent", ""));
        taskParameters.put("error_msg", valueMap.getOrDefault("errorMsg", ""));
        taskParameters.put("fix_time", valueMap.getOrDefault("fixTime", ""));
        taskParameters.put("dtDotParam", valueMap.getOrDefault("dtDotParam", ""));
        // dtMessage is passed on as its object, or as "" when absent.
        taskParameters.put("dtMessage", valueMap.getOrDefault("dtMessage", ""));
        taskParameters.put("language", "Java");
        taskParameters.put("ide", IdeNameEnum.IDEA.getName());
    }

    /**
     * 按 IDE 消息设置工作流的可选阶段，并保存本次的 DT 信息
     *
     * @param jsonObject ide中传递的参数
     * @param project    当前项目
     */
    public static void setWorkFlowParameters(JSONObject jsonObject, Project project) {
        // The static setter runs first; the context instance is fetched afterwards and then
        // receives the whole message and its dtMessage object.
        WorkFlowContext.setWorkFlowParameters(jsonObject, project);
        WorkFlowContext workFlowContext = WorkFlowContext.getInstance(project);
        workFlowContext.setMessageObj(jsonObject);
        workFlowContext.setDtMessage(jsonObject.getJSONObject("dtMessage"));
    }
}
