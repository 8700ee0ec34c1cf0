/*
 * Checks a fix_test_code tool call and holds the per-action checks shared with
 * FixBuildFileHandler. handle requires a repair_actions tag holding exactly one repair_action,
 * then passes each child to checkParam against the test file lines taken from XmlParser. Only when
 * all of them pass does it parse RepairAction objects from the test code and store them, together
 * with the test code and the call element, in the parser. checkParam runs its rules in a fixed
 * order: required fields, digit-only line values, line range, action name, then
 * start-not-after-end for delete and replace.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 工具handler, fix_test_code工具的具体参数处理器
 */
public class FixTestCodeHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("repair_actions");

    private static final Set<String> REQUIRED_REPAIR_ACTION_TAGS = Set.of("repair_action");
    /**
     * All four fields are required in every repair_action, whatever its action value.
     */
    private static final Set<String> REQUIRED_ACTION_FIELD_TAGS =
            Set.of("start_line", "end_line", "content", "action");
    /**
     * Action names are matched exactly, so values such as Replace or ADD are rejected.
     */
    private static final Set<String> VALID_ACTIONS = Set.of("add", "delete", "replace");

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

        // 查看repair_actions内部有多个repair_action,如果只有0个或者大于1个，返回错误信息
        int repairActionsCount = UTFixXmlParseUtil.getRepairActionsCount(toolCallNode);
        if (repairActionsCount > 1) {
            taskParameters.put("response_error_scene", "too_much_repair_actions");
            return;
        }
        if (repairActionsCount == 0) {
            taskParameters.put("response_error_scene", "no_repair_actions");
            return;
        }

        // 为一个元素repair_action，对其子元素进行处理
        Element repairActionsElement = UTFixXmlParseUtil.getNodeFirst(toolCallNode);
        // 一层子标签只会存在repair_action
        Set<String> elementChildTags = new HashSet<>();
        Set<Element> elementChilds = new HashSet<>();
        UTFixXmlParseUtil.getChildNodes(repairActionsElement, elementChildTags, elementChilds);
        Pair<String, Set<String>> repairActionCheckResult =
                CheckUtils.checkRequiredTag(
                        elementChildTags, REQUIRED_REPAIR_ACTION_TAGS);
        if (repairActionCheckResult.getFirst().equals("missing")) {
            taskParameters.put("response_error_scene", "invalid_repair_actions");
            return;
        }
        // 获取测试文件内容
        String testCode = xmlParser.getTestFileContent();
        // Only logged; a null test file is treated as having no lines, so every range check fails.
        if (StringUtils.isEmpty(testCode)) {
            LogUtil.error("test code is null");
        }
        // Line counts come from splitting on \n, so a 10-line file ending in a newline gives 10
        // entries.
        String[] testSnippetLines = testCode == null ? new String[0] : testCode.split("\n");

        // 遍历所有repair_action标签，对其具体内容进行检测
        for (Element repairActionChild : elementChilds) {
            // The loop returns at the first failing action, so later actions are left unchecked.
            Boolean checkPassed = checkParam(repairActionChild, testSnippetLines, taskParameters);
            if (!checkPassed) {
                return;
            }
        }

        // 解析repair_action的具体要求
        List<RepairAction> repairActions = UTFixXmlParseUtil.parseRepairActions(testCode, xmlParser);

        // 将参数存到xmlParser中，外存使用
        xmlParser.setTestCode(testCode);
        xmlParser.setToolCallNode(toolCallNode);
        xmlParser.setRepairActions(repairActions);
        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }

    /**
     * Checks one repair_action element against a file's lines and returns false at the first
     * broken rule. It is static and package-private, and FixBuildFileHandler also calls it with
     * build file lines. A null fileLines fails at the range step.
     */
    static Boolean checkParam(Element repairActionTag,
                              String[] fileLines,
                              Map<String, Object> taskParameters) {
        // 获取AI本次产出的所有一级标签列表
        Set<String> childTags = UTFixXmlParseUtil.getTagsName(repairActionTag);
        // 这些一级标签是工具Necessary的标签, 如没达到要求则会提示AI重新调用工具
        if (!CheckUtils.checkRequiredTags(childTags, REQUIRED_ACTION_FIELD_TAGS, taskParameters)) {
            return false;
        }

        String startLineValue = UTFixXmlParseUtil.getElementsByTagName(repairActionTag,
                "start_line");
        String endLineValue = UTFixXmlParseUtil.getElementsByTagName(repairActionTag,
                "end_line");

        // 1. 行号基本合法性校验：非数字直接返回失败
        if (!checkLineValues(startLineValue, endLineValue, taskParameters)) {
            return false;
        }

        // 2. 行数范围校验
        if (fileLines == null || !checkLineRange(startLineValue, endLineValue,
                fileLines.length, taskParameters)) {
            return false;
        }

        //  3. AI填写的action动作非法（合法为add, delete, replace)
        String actionValue = UTFixXmlParseUtil.getElementsByTagName(repairActionTag,"action");
        if (!VALID_ACTIONS.contains(actionValue)) {
            taskParameters.put("response_error_scene", "invalid_action_value");
            return false;
        }

        // 4. AI填写的action为delete，但start_line大于end_line
        if (actionValue.equals("delete") &&
                (!StringUtils.isNumeric(startLineValue) ||
                        Integer.parseInt(startLineValue) > Integer.parseInt(endLineValue))) {
            taskParameters.put("response_error_scene", "invalid_delete_action");
            return false;
        }

        // 5. AI填写的action为replace，但start_line大于end_line
        if (actionValue.equals("replace")) {
            UTFixXmlParseUtil.
                    getElementsByTagName(repairActionTag,"content");
            if (Integer.parseInt(startLineValue) > Integer.parseInt(endLineValue)) {
                taskParameters.put("response_error_scene", "invalid_replace_action");
                return false;
            }
        }

        return true;
    }

    /**
     * Each bound is range-checked only if it is numeric. With maxLine 0 (an empty line array) any
     * numeric value fails, since no number is both at least 1 and at most 0.
     */
    private static boolean checkLineRange(String startLineValue, String endLineValue,
                                          int maxLine, Map<String, Object> taskParameters) {
        // start_line范围校验
        if (StringUtils.isNumeric(startLineValue)) {
            int startLineIndex = Integer.parseInt(startLineValue);
            if (startLineIndex < 1 || startLineIndex > maxLine) {
                taskParameters.put("response_error_scene", "start_line_invalid_range");
                taskParameters.put("total_line_num", maxLine);
                return false;
            }
        }

        // end_line范围校验
        if (StringUtils.isNumeric(endLineValue)) {
            int endLineIndex = Integer.parseInt(endLineValue);
            if (endLineIndex < 1 || endLineIndex > maxLine) {
                taskParameters.put("response_error_scene", "end_line_invalid_range");
                taskParameters.put("total_line_num", maxLine);
                return false;
            }
        }

        return true;
    }

    /**
     * start_line is tested first, so when both values are bad only invalid_start_line is reported.
     */
    private static boolean checkLineValues(String startLineValue, String endLineValue,
                                           Map<String, Object> taskParameters) {
        // 校验start_line是否为数字
        if (!StringUtils.isNumeric(startLineValue)) {
            taskParameters.put("response_error_scene", "invalid_start_line");
            return false;
        }

        // 校验end_line是否为数字
        if (!StringUtils.isNumeric(endLineValue)) {
            taskParameters.put("response_error_scene", "invalid_end_line");
            return false;
        }

        return true;
    }
}
