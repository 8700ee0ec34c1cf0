/*
 * Checks a context_retrieve_in_context tool call, whose context_signature must name one of the
 * signatures already recorded in the project's WorkFlowContext. After CheckUtils confirms the
 * three required tags, the checks run in order: line_num must be digits, the signature must be a
 * key of the previous-signatures map, and identifier_name must be non-empty. Each rejection sets
 * response_error_scene in taskParameters and stops. A valid call stores the signature in the
 * parser's code-snippets-name field, alongside the line number and the identifier.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 工具handler, context_retrieve_in_context工具的具体参数处理器
 */
public class ContextRetrieveInContextHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("context_signature", "line_num", "identifier_name");

    /**
     * 重写ToolHandle的handle接口，用于进行工具参数检测
     *
     * @param toolCallNode LLM调用工具的内容
     * @param xmlParser xml解析器
     * @param taskParameters 模版任务的所有参数
     */
    @Override
    public void handle(Element toolCallNode, XmlParser xmlParser, Map<String, Object> taskParameters) {
        // 获取AI本次产出的所有一级标签列表
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);

        // 这些一级标签是工具Necessary的标签, 如没达到要求则会提示AI重新调用工具
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }

        // 提取ai 的context_signature, line_num, identifier_name参数值
        String contextSignatureStr = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "context_signature");
        String lineNumStr = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "line_num");
        String identifierName = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "identifier_name");

        // ai填充的 line_num 标签值不是数字
        if (!StringUtils.isNumeric(lineNumStr)) {
            taskParameters.put("response_error_scene", "line_num_not_integer");
            return;
        }

        // 从上下文机制中获取所有的 context_signature 值并进行判断
        final Project project = xmlParser.getProject();
        // Only the map keys are used. On an unknown signature the whole key set is placed in
        // taskParameters under previous_signatures, next to the error scene.
        Set<String> contextSignatureSets =
                WorkFlowContext.getInstance(project).getPreviousSignatures().keySet();

        // 1. AI生成的 context_signature 标签值在previousSignatures字符串集中找不到
        if (!contextSignatureSets.contains(contextSignatureStr)) {
            taskParameters.put("response_error_scene", "invalid_signature");
            taskParameters.put("previous_signatures", contextSignatureSets);
            return;
        }

        // 2. AI生成的 identifier_name 标签值内容为空
        if (StringUtils.isEmpty(identifierName)) {
            taskParameters.put("response_error_scene", "empty_identifier_name");
            return;
        }

        // 3. AI生成的 context_signature 标签值内容为空
        if (StringUtils.isEmpty(contextSignatureStr)) {
            taskParameters.put("response_error_scene", "empty_context_signature");
            return;
        }

        // 将参数存到xmlParser中, 供后续外存使用
        xmlParser.setCodeSnippetsName(contextSignatureStr);
        xmlParser.setLineNum(Integer.parseInt(lineNumStr));
        xmlParser.setIdentifierName(identifierName);

        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }
}
