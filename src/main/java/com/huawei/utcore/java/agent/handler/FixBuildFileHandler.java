/*
 * Checks a fix_build_file tool call that edits one build file inside the project. The call must
 * carry repair_actions and build_file_path and contain exactly one repair_action. build_file_path
 * must resolve to an existing file under the project base path. The file's text is then read, and
 * each repair_action child is checked against its lines through FixTestCodeHandler.checkParam.
 * Only after all of these pass are the parsed RepairAction list, the build file path and the raw
 * call element stored in XmlParser; rejected input is reported through response_error_scene in
 * taskParameters.
 */
package com.huawei.utcore.java.agent.handler;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.parser.XmlParser;
import com.huawei.utcore.java.agent.tool.RepairAction;
import com.huawei.utcore.java.agent.util.CheckUtils;
import com.huawei.utcore.java.agent.util.UTFixXmlParseUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * 工具handler, fix_build_file工具的具体参数处理器
 */
public class FixBuildFileHandler implements ToolHandler {
    private static final Set<String> REQUIRED_TAGS = Set.of("repair_actions", "build_file_path");

    /**
     * Inside repair_actions, repair_action is the only child tag that must be present.
     */
    private static final Set<String> REQUIRED_REPAIR_ACTION_TAGS = Set.of("repair_action");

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

        // 查看repair_actions内部有多个repair_action,如果只有0个或者大于1个，返回错误信息
        int repairActionsCount = UTFixXmlParseUtil.getRepairActionsCount(toolCallNode);
        // Both bounds are checked, each with its own error scene, so exactly one repair_action is
        // accepted.
        if (repairActionsCount > 1) {
            taskParameters.put("response_error_scene", "too_much_repair_actions");
            return;
        }
        if (repairActionsCount == 0) {
            taskParameters.put("response_error_scene", "no_repair_actions");
            return;
        }

        // 此处按标签名取build_file_path节点，后面有内容对这个节点进行判断
        Element buildFilePathElement = UTFixXmlParseUtil.getElementByTagName(toolCallNode, "build_file_path");
        // Looks up the build file path element by its tag name, independent of the node order
        // the model emits.
        if (buildFilePathElement == null) {
            // 正常情况下不可能进入此分支，若发生，直接返回
            return;
        }

        // repair_actions里面的repair_action具体数值，进行逐项检测
        Element repairActionsElement = UTFixXmlParseUtil
                .getElementByTagName(toolCallNode, "repair_actions");
        // If the element cannot be found even though the tag-name check passed, this is reported
        // as a missing repair_actions label.
        if (repairActionsElement == null) {
            taskParameters.put("response_error_scene", "invalid_tool_label");
            taskParameters.put("missing_label_names", "repair_actions");
            return;
        }

        // 一层子标签只看到了元素repair_action
        Set<String> elementChildTags = new HashSet<>();
        Set<Element> elementChildren = new HashSet<>();
        UTFixXmlParseUtil.getChildNodes(repairActionsElement, elementChildTags, elementChildren);
        Pair<String, Set<String>> repairActionCheckResult =
                CheckUtils.checkRequiredTag(
                elementChildTags, REQUIRED_REPAIR_ACTION_TAGS);
        // checkRequiredTag returns a pair whose first value is the string missing when
        // repair_action is absent among the children.
        if (repairActionCheckResult.getFirst().equals("missing")) {
            taskParameters.put("response_error_scene", "invalid_repair_actions");
            return;
        }

        // 获取工程绝对路径
        String currentWorkDir = xmlParser.getProject().getBasePath();
        if (currentWorkDir == null) {
            LogUtil.error("[unexpected error]project base path is null");
            return;
        }

        // AI针对单独的某个build修复文件
        String buildFileRelativePath = buildFilePathElement.getTextContent();
        if (StringUtils.isEmpty(buildFileRelativePath)) {
            taskParameters.put("response_error_scene", "empty_build_file");
            return;
        }

        //  拼接成完整文件路径
        Path basePath = Paths.get(currentWorkDir).normalize();
        Path resolvedPath = Paths.get(currentWorkDir, buildFileRelativePath).normalize();
        String fullPath = resolvedPath.toString();
        File buildFile = new File(fullPath);
        // On rejection, the model's relative path and the project path are added to taskParameters
        // next to the scene.
        if (!resolvedPath.startsWith(basePath) || !buildFile.exists()) {
            taskParameters.put("response_error_scene", "invalid_build_file");
            taskParameters.put("build_file_relative_path", buildFileRelativePath);
            taskParameters.put("project_path", currentWorkDir);
            return;
        }

        // If reading fails, both values stay null, and checkParam then returns false for the first
        // action because fileLines is null.
        String[] fileLines = null;
        String content = null;
        try {
            content = FileUtils.readFileToString(buildFile, StandardCharsets.UTF_8);
            fileLines = content.split("\n");
        } catch (IOException e) {
            LogUtil.error("readFile error");
        }

        // 针对模型出的内容进行判断
        for (Element repairActionChild : elementChildren) {
            Boolean checkPassed = FixTestCodeHandler.checkParam(repairActionChild, fileLines, taskParameters);
            if (!checkPassed) {
                return;
            }
        }

        // 将XML的具体修改代码语句解析成RepairAction格式
        List<RepairAction> repairActions = UTFixXmlParseUtil.parseRepairActions(content, xmlParser);

        // 将参数存到xmlParser中，外存使用
        String buildFilePath = UTFixXmlParseUtil.getElementsByTagName(toolCallNode, "build_file_path");
        xmlParser.setBuildFilePath(buildFilePath);
        xmlParser.setToolCallNode(toolCallNode);
        xmlParser.setRepairActions(repairActions);
        LogUtil.info("\u5de5\u5177\u8c03\u7528\u8f93\u51fa\u6b63\u786e: {}", xmlParser.getToolName());
    }
}
