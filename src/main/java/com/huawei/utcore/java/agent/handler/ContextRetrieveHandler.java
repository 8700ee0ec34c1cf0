/*
 * Checks a context_retrieve tool call in three steps. First, CheckUtils confirms the required
 * identifier_name tag. Next, that tag's text must be a legal Java identifier that is not a
 * keyword. Only then are the identifier and the optional update_fix_plan text stored in the shared
 * XmlParser. An invalid identifier is reported by setting response_error_scene in taskParameters,
 * and in that case nothing is stored.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Set;

import javax.lang.model.SourceVersion;

import org.w3c.dom.Element;

/**
 * 工具handler, context_retrieve工具的具体参数处理器
 */
public class ContextRetrieveHandler implements ToolHandler {

    private static final Set<String> REQUIRED_TAGS = Set.of("identifier_name");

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
        // 对于可能多次出现的标签需要外部自行进行Legal检查
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }

        // 提取ai 的identifier_name参数值
        String identifierName = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "identifier_name");
        // For example, userName passes, class fails because it is a keyword, and 1abc fails
        // because an identifier cannot start with a digit.
        if (!isValidJavaIdentifier(identifierName)) {
            taskParameters.put("response_error_scene", "context_retrieve_invalid_identifier");
            return;
        }
        String updateFixPlan = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "update_fix_plan");

        // 将参数存到xmlParser中，外存使用
        xmlParser.setIdentifierName(identifierName);
        // update_fix_plan is not a required tag; when the helper yields null for it, the plan
        // value the parser already holds is left as it was.
        if (updateFixPlan != null) {
            xmlParser.setUpdateFixPlan(updateFixPlan);
        }
        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }

    /**
     * 校验标识符是否合法
     *
     * @param identifier AI填充的identifier_name 标签值
     * @return boolean
     */
    private boolean isValidJavaIdentifier(String identifier) {
        // SourceVersion.isIdentifier checks only the syntax and accepts keywords such as int or
        // class, which is why isKeyword has to reject them separately.
        return SourceVersion.isIdentifier(identifier) && !SourceVersion.isKeyword(identifier);
    }
}
