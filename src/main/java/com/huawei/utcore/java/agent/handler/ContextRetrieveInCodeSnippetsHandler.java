/*
 * Checks a context_retrieve_in_code_snippets tool call, which points at one line in either the
 * test code or the target source. After the three required tags pass CheckUtils, the snippet name
 * must be one of two allowed values. The matching text is then fetched: test code from XmlParser,
 * target code from the project's WorkFlowContext. line_num must be a number within that text's
 * line count. A rejected value is reported through response_error_scene in taskParameters, and
 * only a fully valid call stores the snippet name, line number and identifier in XmlParser.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 工具handler, context_retrieve_in_code_snippets工具的具体参数处理器
 */
public class ContextRetrieveInCodeSnippetsHandler implements ToolHandler {
    /**
     * These are the only accepted values for code_snippets_name; any other value is rejected
     * before any file text is read.
     */
    private static final Set<String> TEST_CODE_TAGS =
            Set.of("test_code", "target_code");

    private static final Set<String> REQUIRED_TAGS = Set.of("code_snippets_name", "line_num", "identifier_name");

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

        // 提取ai 的line_num, code_snippets_name, identifier_name参数值
        String lineNumStr = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "line_num");
        String codeSnippetsName = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "code_snippets_name");
        String identifierName = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "identifier_name");

        // ai填充的 code_snippets_name 标签有效值: test_code, target_code
        if (!TEST_CODE_TAGS.contains(codeSnippetsName)) {
            taskParameters.put("response_error_scene", "invalid_code_snippet_name_value");
            return;
        }

        // 从上下文机制中获取那两个文件的代码
        String targetFileContent = WorkFlowContext.getInstance(xmlParser.getProject()).getSourceFile().getText();
        String snippet = "test_code".equals(codeSnippetsName) ? xmlParser.getTestFileContent() : targetFileContent;

        // 获取文件总行数
        int totalLineNum = snippet.split("\n").length;

        // AI生成的 line_num 标签值不是数字
        if (!StringUtils.isNumeric(lineNumStr)) {
            taskParameters.put("response_error_scene", "line_num_not_integer");
            return;
        }

        // AI生成的 line_num 标签值非法（小于1或者大于文件总行数）
        int lineNum = Integer.parseInt(lineNumStr);
        // With a 40-line snippet, a line_num of 0 or 41 fails here, and total_line_num=40 is put
        // into taskParameters next to the error scene.
        if (lineNum < 1 || lineNum > totalLineNum) {
            taskParameters.put("response_error_scene", "line_num_invalid_range");
            taskParameters.put("total_line_num", totalLineNum);
            return;
        }

        // AI生成的 identifier_name 标签值内容为空
        if (StringUtils.isEmpty(identifierName)) {
            taskParameters.put("response_error_scene", "empty_identifier_name");
            return;
        }

        // 将参数存到xmlParser中，供后续外存使用
        xmlParser.setCodeSnippetsName(codeSnippetsName);
        xmlParser.setLineNum(Integer.parseInt(lineNumStr));
        xmlParser.setIdentifierName(identifierName);

        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }
}
