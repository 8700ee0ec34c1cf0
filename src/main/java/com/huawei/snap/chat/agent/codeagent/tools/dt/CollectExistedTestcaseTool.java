/*
 * Answers an agent tool call by finding the existing tests that call a named symbol in a file of
 * the open IDE project. It takes identifierName, filePath and sourceMethodName from the arguments
 * object and runs a test-caller lookup through MethodInfoTool under a read action. It returns
 * either a no-tests message or the found test code inside a java fenced block, labelled with
 * sourceMethodName.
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
 * 获取已有测试用例
 *
 */
public class CollectExistedTestcaseTool extends CodeAgentBaseToolAbs {

    /**
     * 执行工具
     *
     * @param messageObj 引入工具逻辑时，上下文的消息
     * @param project IDEA 工程
     * @param toolResult 结果数据
     * @return 结果
    */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // Only a missing arguments object is rejected; an absent key becomes null in the request.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            return "Error: arguments error";
        }
        String identifierName = arguments.getString("identifierName");
        String filePath = arguments.getString("filePath");
        String sourceMethodName = arguments.getString("sourceMethodName");
        // RESOLVETESTCALLERS selects the test-caller search instead of a definition or call-chain
        // lookup.
        MethodInfoTool.Type type = MethodInfoTool.Type.RESOLVETESTCALLERS;
        MethodInfoTool codebaseTool = new MethodInfoTool();
        MethodInfoTool.CodeEntityRequest codeEntityRequest = new MethodInfoTool.CodeEntityRequest();
        codeEntityRequest.setFilePath(filePath);
        codeEntityRequest.setType(type);
        codeEntityRequest.setSymbolName(identifierName);
        // The lookup reads the IDE's code model, so it is wrapped in ReadAction.compute, which
        // returns the lambda's value.
        String identifierDefinition = ReadAction.compute(
                () -> codebaseTool.searchCodeMessage(codeEntityRequest, project));

        // A null or empty result both select the no-tests reply.
        if (StringUtils.isEmpty(identifierDefinition)) {
            return String.format("[collect_existed_testcase for '%s'] Result:\n "
                    + "当前被测函数{%s}无已有测试用例 ", sourceMethodName, sourceMethodName);
        }
        // The found text is placed between ```java and ``` so the receiver gets it as a Java code
        // block.
        return String.format("[collect_existed_testcase for '{%s}'] Result:\n "
                + "当前被测函数{%s}已有测试用例如下：```java\n%s\n```",
                sourceMethodName, sourceMethodName, identifierDefinition);
    }
}
