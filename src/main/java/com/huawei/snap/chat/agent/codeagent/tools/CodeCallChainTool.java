/*
 * Code-agent tool that returns the callee call chain of one method, identified by a file path and
 * a method signature taken from the model's tool-call arguments. Missing input and lookup failures
 * come back as plain-text messages, not exceptions, so the model always receives a string result
 * it can act on.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.MethodInfoTool;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * code call chain
 */
public class CodeCallChainTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(CodeCallChainTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Unlike the bash output tool, this one reads its arguments from messageObj.
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String filePath = arguments.getString("file_path");
        String methodSignature = arguments.getString("method_signature");
        log.info("execute codeCallChain,filePath:{},method signature:{}",
            filePath, methodSignature);
        // Both values must be non-empty. Otherwise a hint string is returned as the result and no
        // lookup runs.
        if (StringUtils.isEmpty(filePath) || StringUtils.isEmpty(methodSignature)) {
            return "The signature of the file path obtaining function is empty. Please check the input parameters or call other tools.";
        }
        // 获取方法调用链
        MethodInfoTool methodInfoTool = new MethodInfoTool();
        MethodInfoTool.CodeEntityRequest codeEntityRequest = new MethodInfoTool.CodeEntityRequest();
        codeEntityRequest.setType(MethodInfoTool.Type.RESOLVECALLEECALLCHAIN);
        codeEntityRequest.setFilePath(filePath);
        codeEntityRequest.setMethodSignature(methodSignature);
        // The lookup runs inside an IntelliJ read action, which code-model access requires.
        // Whatever the lambda returns becomes the method's result.
        return ApplicationManager.getApplication().runReadAction((Computable<String>) () -> {
            String s = "";
            try {
                s = methodInfoTool.searchCodeMessage(codeEntityRequest, project);
            } catch (Exception e) {
                // Any lookup exception is logged and replaced by a fixed retry message.
                log.error("CodeCallChainTool exception:{}", e);
                return "codeCallChain tool call failed. Please check the parameters or call other tools.";
            }
            log.debug("CodeCallChainTool result:{}", s);
            return s;
        });
    }
}
