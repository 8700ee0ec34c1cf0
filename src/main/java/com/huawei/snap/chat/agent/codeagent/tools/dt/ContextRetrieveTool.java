/*
 * Answers an agent tool call that asks for the definition of an identifier in a file of the open
 * IDE project. It reads identifierName and filePath from the arguments object, runs a definition
 * lookup through MethodInfoTool under a read action, and returns either a not-found message or the
 * definition text. Both replies are labelled with the identifier name, not with a method name as
 * in the sibling tools.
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
 * ContextRetrieveTool 负责从当前 IDEA 工程中，检索必要上下文
 *
 */
public class ContextRetrieveTool extends CodeAgentBaseToolAbs {
    /**
     * 查询标识符定义
     *
     * @param messageObj 引入工具逻辑时，上下文的消息
     * @param project IDEA 工程
     * @param toolResult 结果
     * @return 结果
    */
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        // A missing arguments object gives a fixed error string; a missing key is passed on as
        // null.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        if (Objects.isNull(arguments)) {
            return "Error: arguments error";
        }
        String identifierName = arguments.getString("identifierName");
        String filePath = arguments.getString("filePath");
        // RESOLVEIDENTIFIERDEFINITION selects the definition lookup for the symbol named by
        // identifierName.
        MethodInfoTool.Type type = MethodInfoTool.Type.RESOLVEIDENTIFIERDEFINITION;
        MethodInfoTool codebaseTool = new MethodInfoTool();
        MethodInfoTool.CodeEntityRequest codeEntityRequest = new MethodInfoTool.CodeEntityRequest();
        codeEntityRequest.setFilePath(filePath);
        codeEntityRequest.setType(type);
        codeEntityRequest.setSymbolName(identifierName);
        // ReadAction.compute gives the lookup read access to the code model and returns its
        // string.
        String identifierDefinition = ReadAction.compute(
                () -> codebaseTool.searchCodeMessage(codeEntityRequest, project));

        // StringUtils.isEmpty sends both null and "" to the not-found reply.
        if (StringUtils.isEmpty(identifierDefinition)) {
            return String.format("[find identifier definition for '%s'] Result:\n" +
                    "你本次查询的identifier 为 %s，它的定义并未查询到。\n", identifierName, identifierName);
        }
        return String.format("[find identifier definition for '%s'] Result:\\n" +
                        "你本次查询的identifier 为 {%s}，定义如下：\\n{%s}\\n",
                identifierName, identifierName, identifierDefinition);
    }
}
