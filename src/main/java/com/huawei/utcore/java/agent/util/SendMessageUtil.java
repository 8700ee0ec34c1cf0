/*
 * Wraps workflow payloads in a JSON envelope and hands them to the project's message sender held
 * by WorkFlowContext. The public methods fill a "type" and extra fields, then route through
 * sendMessage, which nests the payload under "value" with the compile-result type and serializes
 * it to a string.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.agent.constant.ChatMessageGetType;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public class SendMessageUtil {
    /**
     * 编译/执行用例过程类型消息
     */
    public static void sendProcedureMessage(Project project, JSONObject jsonObject, String excResult) {
        // Overwrites any existing "type" and "excResult" keys in the caller's object.
        jsonObject.put("type", "Procedure");
        jsonObject.put("excResult", excResult);
        sendMessage(project, jsonObject);
    }

    /**
     * 发送单测工作流 前端消息
     */
    public static void sendMessage(Project project, @NotNull JSONObject jsonObject) {
        WorkFlowContext instance = WorkFlowContext.getInstance(project);
        JSONObject json = new JSONObject();
        json.put("type", ChatMessageGetType.RETURN_COMPILE_DT_RESULT.getType());
        json.put("value", jsonObject);
        // The sender receives serialized text, not the JSON object.
        String message = JSONObject.toJSONString(json);
        BiConsumer<Project, String> sendMessage = instance.getSendMessage();
        sendMessage.accept(project, message);
    }

    /**
     * 用例生成完成消息，带上最终测试文件路径
     */
    public static void sendCompleteMessage(Project project, String testFilePath) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "Complete");
        jsonObject.put("testFilePath", testFilePath);
        sendMessage(project, jsonObject);
    }
}
