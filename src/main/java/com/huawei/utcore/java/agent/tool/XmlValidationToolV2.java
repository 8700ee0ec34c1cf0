/*
 * Does the same XML parsing, tool detection and argument validation as XmlValidationTool, and also
 * stores a parse error message in the WorkFlowContext instance obtained for the parser's project.
 * On the Document path it sets tool_name, copies update_fix_plan when present, and runs the tool's
 * argument handler on the element, xmlParser and taskParameters.
 */
package com.huawei.utcore.java.agent.tool;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.handler.ToolArgumentHandlerFactory;
import com.huawei.utcore.java.agent.handler.ToolHandler;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlValidationToolV2 extends AbstractTool {

    @Override
    public Map<String, Object> execute() {
        Object xmlParseResult = UTFixXmlParseUtil.parseXml(xmlParser.getXmlText());
        if (xmlParseResult instanceof String) {
            taskParameters.put("response_error_scene", "invalid_xml");
            taskParameters.put("tool_names", TOOLS);
            taskParameters.put("error_msg", String.valueOf(xmlParseResult));
            // Only this String branch records the error in WorkFlowContext; the invalid_tool_call
            // and fallback invalid_xml results leave it unchanged.
            WorkFlowContext.getInstance(xmlParser.getProject()).setErrorMsg(String.valueOf(xmlParseResult));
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
            // getHandler below looks up the name just stored on xmlParser, so this assignment must
            // come first.
            xmlParser.setToolName(toolName);

            // 设置更新修复计划
            String updateFixPlan = UTFixXmlParseUtil.getElementsByTagName(element, "update_fix_plan");
            // The plan is copied only when non-empty, so an absent or empty element keeps any plan
            // already on xmlParser.
            if (StringUtils.isNotEmpty(updateFixPlan)) {
                xmlParser.setUpdateFixPlan(updateFixPlan);
            }
            // 校验参数
            ToolArgumentHandlerFactory factory = new ToolArgumentHandlerFactory();
            Optional<ToolHandler> handler = factory.getHandler(xmlParser.getToolName());
            handler.ifPresent(toolHandler -> toolHandler.handle(element, xmlParser, taskParameters));
            return taskParameters;
        }
        // Reached when parseXml returns something other than a String or Document, such as null;
        // it is reported as invalid_xml with a fixed message.
        taskParameters.put("response_error_scene", "invalid_xml");
        taskParameters.put("tool_names", TOOLS);
        taskParameters.put("error_msg", "XML解析失败");
        return taskParameters;
    }
}
