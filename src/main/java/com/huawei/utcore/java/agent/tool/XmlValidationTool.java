/*
 * Parses the model's XML reply, finds which tool it calls and validates that tool's arguments,
 * recording results in taskParameters and on xmlParser. parseXml yields a String error message or
 * a Document; errors set response_error_scene along with TOOLS, while a found tool node sets
 * tool_name, an optional update_fix_plan, and then runs the matching argument handler.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.handler.ToolArgumentHandlerFactory;
import com.huawei.utcore.java.agent.handler.ToolHandler;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlValidationTool extends AbstractTool {

    @Override
    public Map<String, Object> execute() {
        // Dispatch is by runtime type: a String is the parse error, a Document is the tree, and
        // anything else falls through to the generic invalid_xml result at the end.
        Object xmlParseResult = UTFixXmlParseUtil.parseXml(xmlParser.getXmlText());
        if (xmlParseResult instanceof String) {
            taskParameters.put("response_error_scene", "invalid_xml");
            taskParameters.put("tool_names", TOOLS);
            taskParameters.put("error_msg", String.valueOf(xmlParseResult));
            return taskParameters;
        }
        if (xmlParseResult instanceof Document) {
            Document root = (Document) xmlParseResult;
            // 解析工具节点
            Optional<Element> optionalElement = UTFixXmlParseUtil.parseToolNode(root);

            if (optionalElement.isEmpty()) {
                taskParameters.put("response_error_scene", "invalid_tool_call");
                taskParameters.put("tool_names", TOOLS);
                return taskParameters;
            }

            Element element = optionalElement.get();
            String toolName = element.getTagName();
            taskParameters.put("tool_name", toolName);
            // This must come before the handler lookup, which reads the name back from xmlParser.
            xmlParser.setToolName(toolName);

            // 设置更新修复计划
            String updateFixPlan = UTFixXmlParseUtil.getElementsByTagName(element, "update_fix_plan");
            if (StringUtils.isNotEmpty(updateFixPlan)) {
                xmlParser.setUpdateFixPlan(updateFixPlan);
            }
            // 校验参数
            ToolArgumentHandlerFactory factory = new ToolArgumentHandlerFactory();
            // With no handler for the name, the map returns with only tool_name added and no
            // argument checks.
            Optional<ToolHandler> handler = factory.getHandler(xmlParser.getToolName());
            handler.ifPresent(toolHandler -> toolHandler.handle(element, xmlParser, taskParameters));
            return taskParameters;
        }
        taskParameters.put("response_error_scene", "invalid_xml");
        taskParameters.put("tool_names", TOOLS);
        taskParameters.put("error_msg", "XML解析失败");
        return taskParameters;
    }
}
