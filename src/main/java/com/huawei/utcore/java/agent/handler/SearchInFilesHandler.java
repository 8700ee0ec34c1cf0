/*
 * Copies the arguments of a search-in-files tool call from its XML element onto the parser: path
 * and regex are required, file_pattern is optional, and nothing is set when a required tag is
 * missing.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class SearchInFilesHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("path", "regex");

    @Override
    public void handle(Element toolCallNode, XmlParser xmlParser, Map<String, Object> taskParameters) {
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(toolCallNode);
        // The check also receives taskParameters; on a false result the handler returns before
        // touching the parser.
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_TAGS, taskParameters)) {
            return;
        }
        String filePattern = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "file_pattern");
        xmlParser.setPath(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "path"));
        xmlParser.setRegex(UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "regex"));
        // An empty or absent file_pattern leaves the parser's previous filePattern value
        // unchanged.
        if (StringUtils.isNotEmpty(filePattern)) {
            xmlParser.setFilePattern(filePattern);
        }
        LogUtil.info("工具调用输出正确: {}", xmlParser.getToolName());
    }
}
