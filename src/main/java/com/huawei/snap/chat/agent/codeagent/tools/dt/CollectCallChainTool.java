/*
 * Answers an agent tool call by looking up the call chain of a named symbol in a file of the open
 * IDE project and returning it as text. It reads identifierName, filePath and sourceMethodName
 * from the call's arguments object and sends a callee call-chain request to MethodInfoTool under a
 * read action. The reply is labelled with sourceMethodName and carries either a no-calls message
 * or the text that was found.
 */
package com.huawei.snap.chat.agent.codeagent.tools.dt;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.tools.CodeAgentBaseToolAbs;
import com.huaweicloud.devspore.tools.jetbrains.MethodInfoTool;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 收集调用链
 *
 */
public class CollectCallChainTool extends CodeAgentBaseToolAbs {

    /**
     * 执行工具
     *
     * @param messageObj 引入工具逻辑时，上下文的消息
     * @param project IDEA 工程
     * @param toolResult 结果
     * @return 结果
    */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Only a missing arguments object is rejected here; a missing key reaches the request as
        // null.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            return "Error: arguments error";
        }
        String identifierName = arguments.getString("identifierName");
        String filePath = arguments.getString("filePath");
        String sourceMethodName = arguments.getString("sourceMethodName");
        // RESOLVECALLEECALLCHAIN is what makes this a call-chain lookup; the rest of the request
        // is built the same way in the sibling tools.
        MethodInfoTool.Type type = MethodInfoTool.Type.RESOLVECALLEECALLCHAIN;
        MethodInfoTool codebaseTool = new MethodInfoTool();
        MethodInfoTool.CodeEntityRequest codeEntityRequest = new MethodInfoTool.CodeEntityRequest();
        codeEntityRequest.setFilePath(filePath);
        codeEntityRequest.setType(type);
        codeEntityRequest.setSymbolName(identifierName);
        // ReadAction.compute runs the model lookup with read access and returns the lambda's
        // string.
        String identifierDefinition = ReadAction.compute(
                () -> codebaseTool.searchCodeMessage(codeEntityRequest, project));

        // StringUtils.isEmpty treats both null and "" as no calls found.
        if (StringUtils.isEmpty(identifierDefinition)) {
            return String.format("[collect_call_chain for '{%s}'] Result:\\n "
                    + "当前被测函数{%s}无函数调用", sourceMethodName, sourceMethodName);
        }
        return String.format("[collect_call_chain for '{%s}'] Result:\\n "
                + "当前被测函数{%s}函数调用如下: %s",
                sourceMethodName, sourceMethodName, identifierDefinition);
    }
}
