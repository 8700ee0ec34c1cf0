/*
 * Contract for copying one tool call's XML arguments into an XmlParser.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.java.agent.parser.XmlParser;

import java.util.Map;

import org.w3c.dom.Element;

public interface ToolHandler {
    void handle(Element toolCallNode, XmlParser xmlParser, Map<String, Object> taskParameters);
}
