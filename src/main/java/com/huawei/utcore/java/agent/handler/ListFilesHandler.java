/*
 * Checks a list_files tool call. Once CheckUtils confirms the path tag, the path and the optional
 * recursive text are copied into the shared XmlParser.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 工具handler, list_files工具的具体参数处理器
 */
public class ListFilesHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("path");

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
            // A failed check stores neither value, so the parser's path and recursive values stay
            // unchanged.
            return;
        }
        xmlParser.setPath(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "path"));
        // recursive is not in REQUIRED_TAGS, so this stores whatever text the helper returns, even
        // when the call has no recursive tag.
        xmlParser.setRecursive(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "recursive"));
        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }
}
