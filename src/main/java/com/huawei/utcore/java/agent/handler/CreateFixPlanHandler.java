/*
 * Checks a create_fix_plan tool call. Once CheckUtils confirms the plan tag, the plan text is
 * stored in the shared XmlParser both as the plan and as the update-fix-plan value.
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
 * 工具handler, create_fix_plan工具的具体参数处理器
 */
public class CreateFixPlanHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("plan");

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
            // On a failed check neither plan field is changed.
            return;
        }

        // 提取ai 的plan参数值
        String planMarkdownText = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "plan");

        // 添加参数进入xmlParser
        xmlParser.setPlan(planMarkdownText);
        // Writing the same text to both fields makes the current plan and the update-fix-plan
        // value equal after this call.
        xmlParser.setUpdateFixPlan(planMarkdownText);
        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }
}
