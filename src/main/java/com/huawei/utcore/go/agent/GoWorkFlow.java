/*
 * Builds the function and method list reply for the view. It reads filePath and question from the
 * message's dtMessage object and collects the file's functions and methods inside a read action.
 * It also gathers the file's contexts and wraps them, with a fixed set of mock framework choices,
 * in a JSON object typed as RETURN_PUBLIC_METHOD_LIST. The session callback is invoked for the
 * project before the JSON string is handed to the view sender.
 */
package com.huawei.utcore.go.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.agent.constant.ChatMessageGetType;
import com.huawei.utcore.go.agent.util.DataPreprocessUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * go语言相关的agent工作流
 *
 */
public class GoWorkFlow {
    /**
     * 计算文件中的函数和方法列表并发送到视图
     *
     * @param message           前端传递的数据
     * @param project           当前项目对象
     * @param sessionCallBack   创建指定project的会话
     * @param sendMessageToView 发送消息到指定的project
     */
    public static void sendGoFuncOrMethodMsg(JSONObject message,
                                             Project project,
                                             Consumer<Project> sessionCallBack,
                                             BiConsumer<Project, String> sendMessageToView) {
        // 消息core
        JSONObject dtMessage = message.getJSONObject("dtMessage");
        // If dtMessage is absent, getJSONObject returns null and this line throws a
        // NullPointerException.
        String filePath = dtMessage.getString("filePath");
        String question = dtMessage.getString("question");

        // 计算filePath文件中所有的方法列表
        Map<String, List<String>> funcAndMethods = ReadAction.compute(
                () -> DataPreprocessUtils.getFuncAndMethods(project, filePath));
        // 计算filePath文件的上下文
        Map<String, Object> contexts = DataPreprocessUtils.getContexts(project, filePath);

        // This map becomes the "value" payload, beside the "type" code.
        Map<String, Object> detail = new HashMap<>();
        detail.put("methods", funcAndMethods);
        detail.put("filePath", filePath);
        detail.put("question", question);
        detail.put("contexts", contexts);
        // The first choice disables mocking; the view receives the three options in this order.
        List<String> mockFrameworks = Arrays.asList("禁用Mock", "gomock", "gomonkey");
        detail.put("mockFrameworks", mockFrameworks);

        Map<String, Object> data = new HashMap<>();
        data.put("type", ChatMessageGetType.RETURN_PUBLIC_METHOD_LIST.getType());
        data.put("value", detail);

        String msg = JSON.toJSONString(data);

        // The session is set up first so the following send has a target.
        sessionCallBack.accept(project);
        sendMessageToView.accept(project, msg);
    }
}
