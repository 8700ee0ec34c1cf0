/*
 * Applies model-proposed line edits (replace, add, delete) to file text, treating line numbers as
 * 1-based and inclusive. The lines are split on the detected or given line break. Actions are
 * applied from the end of the list to the start, and each edit rebuilds the text from the parts
 * before and after the affected lines.
 */
package com.huawei.utcore.java.agent.util;

import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.constant.FixEnum;
import com.huawei.utcore.java.agent.tool.RepairAction;

import java.util.Arrays;
import java.util.List;

public class ApplyFixUtil {

    /**
     * 修复信息
     *
     * @param originTestFileContent 当前我们需要修复的文件
     * @param repairActions         执行修复动作列表
     * @return 修复后的文件
     */
    public static String applyFix(String originTestFileContent, List<RepairAction> repairActions) {
        // The line break is detected from the content itself so that the rebuilt text uses the
        // same separator.
        String lineBreak = CommonContentUtil.getLineBreak(originTestFileContent);
        return applyFix(originTestFileContent, repairActions, lineBreak);
    }

    public static String applyFix(String originTestFileContent, List<RepairAction> repairActions, String lineBreak) {
        // Actions are walked from last to first. When the list is in ascending line order, an edit
        // lower in the file does not shift the line numbers of actions above it. An action type
        // matching none of the three values is skipped.
        for (int i = repairActions.size() - 1; i >= 0; i--) {
            RepairAction actionNode = repairActions.get(i);
            int startLine = actionNode.getStartLine();
            int endLine = actionNode.getEndLine();
            String content = actionNode.getContent();

            String actionType = actionNode.getAction();
            if (FixEnum.REPLACE.getValue().equals(actionType)) {
                originTestFileContent = executeReplace(originTestFileContent, startLine, endLine, content, lineBreak);
            } else if (FixEnum.ADD.getValue().equals(actionType)) {
                originTestFileContent = executeAdd(originTestFileContent, startLine, content, lineBreak);
            } else if (FixEnum.DELETE.getValue().equals(actionType)) {
                originTestFileContent = executeDelete(originTestFileContent, startLine, endLine, lineBreak);
            }
        }
        return originTestFileContent;
    }

    private static String executeDelete(String currentContent, int startLine, int endLine, String lineBreak) {
        // split treats lineBreak as a regex and drops trailing empty entries, so trailing blank
        // lines are not carried into the result.
        String[] codeLines = currentContent.split(lineBreak);
        String nCodeLines1 = String.join(lineBreak,
                Arrays.copyOfRange(codeLines, 0, startLine - 1));
        String nCodeLines2 = String.join(lineBreak, Arrays.copyOfRange(codeLines, endLine, codeLines.length));
        return nCodeLines1 + lineBreak + nCodeLines2;
    }

    private static String executeAdd(String currentContent, int startLine, String content, String lineBreak) {
        String[] codeLines = currentContent.split(lineBreak);
        if (startLine == 1) {
            return content + lineBreak + currentContent;
        }
        String nCodeLines1 = String.join(lineBreak,
                Arrays.copyOfRange(codeLines, 0, startLine - 1));
        String nCodeLines2 = String.join(lineBreak,
                Arrays.copyOfRange(codeLines, startLine - 1, codeLines.length));
        return nCodeLines1 + lineBreak + content + lineBreak + nCodeLines2;
    }

    private static String executeReplace(String currentContent,
                                         int startLine, int endLine, String content, String lineBreak) {
        try {
            String[] codeLines = currentContent.split(lineBreak);

            String nCodeLines1 = String.join(lineBreak,
                    Arrays.copyOfRange(codeLines, 0, startLine - 1));
            String nCodeLines2 = String.join(lineBreak, Arrays.copyOfRange(codeLines, endLine, codeLines.length));
            return nCodeLines1 + lineBreak + content + lineBreak + nCodeLines2;
        } catch (Exception e) {
            LogUtil.error("ApplyFixUtil_executeReplace error", e);
            return currentContent;
        }
    }
}
