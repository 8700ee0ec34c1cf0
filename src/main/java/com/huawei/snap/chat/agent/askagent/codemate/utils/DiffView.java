/*
 * Wraps the chat diff view for the ask agent: the instance methods forward to
 * com.huawei.snap.chat.tool.diff.DiffView, and the replace diff first converts this package's
 * ReplaceBlock to the chat model's type. The static helpers parse SEARCH/REPLACE text into blocks
 * and check that each block's search text occurs in a file, tolerating whitespace differences.
 */
package com.huawei.snap.chat.agent.askagent.codemate.utils;

import com.huawei.snap.chat.agent.askagent.codemate.model.ReplaceBlock;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Diff 视图（问答 Agent）
 * 解析 SEARCH/REPLACE 块，并通过聊天的 diff 视图展示写入和替换的差异
 */
public class DiffView {
    private static final String SEARCH_MARK = "<<<<<<< SEARCH";

    private static final String DIVIDER_MARK = "=======";

    private static final String REPLACE_MARK = ">>>>>>> REPLACE";

    /**
     * Delegate created in the constructor; every instance method, including closeDiff and dispose,
     * forwards to it.
     */
    private final com.huawei.snap.chat.tool.diff.DiffView diffView;

    /**
     * 带参构造函数
     *
     * @param project 项目
     * @param newCode 新代码
     */
    public DiffView(Project project, String newCode) {
        this.diffView = new com.huawei.snap.chat.tool.diff.DiffView(project, newCode);
    }

    /**
     * 显示写文件差异对话框
     *
     * @param filePath 文件路径
     * @param content 写入内容
     */
    public void showWriteDiffDialog(String filePath, String content) {
        diffView.showWriteDiffDialog(filePath, content);
    }

    /**
     * 显示替换差异对话框
     *
     * @param filePath 文件路径
     * @param replaceBlocks 替换块
     * @param requestInfoBuilder 打点信息
     */
    public void showReplaceDiffDialog(String filePath, List<ReplaceBlock> replaceBlocks,
                                      RequestDottingInfoBuilder requestInfoBuilder) {
        // Copies each block field by field into the chat model type the delegate expects, keeping
        // the order.
        List<com.huawei.snap.chat.model.ReplaceBlock> blocks = new ArrayList<>();
        for (ReplaceBlock block : replaceBlocks) {
            blocks.add(new com.huawei.snap.chat.model.ReplaceBlock(block.getSearch(), block.getReplace()));
        }
        diffView.showReplaceDiffDialog(filePath, blocks, requestInfoBuilder);
    }

    /**
     * 更新 Agent 输出的打点信息
     *
     * @param requestInfoBuilder 打点信息
     * @param fileContent 原文件内容
     * @param targetText 修改后内容
     */
    public void updateAgentOutputInfo(RequestDottingInfoBuilder requestInfoBuilder, String fileContent,
                                      String targetText) {
        diffView.updateAgentOutputInfo(requestInfoBuilder, fileContent, targetText);
    }

    /**
     * 关闭当前打开的 diff 视图
     */
    public void closeDiff() {
        diffView.closeDiff();
    }

    /**
     * 释放 diff 视图
     */
    public void dispose() {
        diffView.dispose();
    }

    /**
     * 解析 SEARCH/REPLACE 块；缺少结尾的 REPLACE 标记时，替换内容取到文本末尾
     *
     * @param diff diff 文本
     * @return 替换块列表
     */
    public static List<ReplaceBlock> parseDiffBlocks(String diff) {
        List<ReplaceBlock> blocks = new ArrayList<>();
        if (StringUtils.isEmpty(diff)) {
            return blocks;
        }
        // Windows line breaks are normalised first so that the single '\n' checks in skipLineBreak
        // and trimLastLineBreak hold.
        String text = diff.replace("\r\n", "\n");
        int start = text.indexOf(SEARCH_MARK);
        while (start >= 0) {
            int searchStart = skipLineBreak(text, start + SEARCH_MARK.length());
            int divider = text.indexOf(DIVIDER_MARK, searchStart);
            // A SEARCH marker with no divider after it ends parsing; blocks already found are kept
            // and this partial one is dropped.
            if (divider < 0) {
                break;
            }
            int replaceStart = skipLineBreak(text, divider + DIVIDER_MARK.length());
            int end = text.indexOf(REPLACE_MARK, replaceStart);
            // The search for the next SEARCH marker starts at replaceStart, so a marker inside the
            // current search text is not taken as the next block.
            int next = text.indexOf(SEARCH_MARK, replaceStart);
            // If the REPLACE marker is missing, or the next block starts before it, the replace
            // text runs to the next SEARCH marker or to the end, e.g. "<<<<<<<
            // SEARCH\na\n=======\nb" gives search "a" and replace "b".
            if (end < 0 || (next >= 0 && next < end)) {
                end = next < 0 ? text.length() : next;
            }
            blocks.add(new ReplaceBlock(trimLastLineBreak(text.substring(searchStart, divider)),
                trimLastLineBreak(text.substring(replaceStart, end))));
            // Parsing continues from the next marker and stops once next is -1.
            start = next;
        }
        return blocks;
    }

    /**
     * 文件内容是否包含每个替换块的查找内容；空白按任意空白匹配
     *
     * @param replaceBlocks 替换块
     * @param targetText 文件内容
     * @return 全部包含时为 true
     */
    public static boolean isContainsSearchTextByRe(List<ReplaceBlock> replaceBlocks, String targetText) {
        // Null or empty blocks, or null text, count as not containing, so the result is false
        // rather than vacuously true.
        if (replaceBlocks == null || replaceBlocks.isEmpty() || targetText == null) {
            return false;
        }
        for (ReplaceBlock block : replaceBlocks) {
            String search = StringUtils.defaultString(block.getSearch());
            // A blank search text is skipped, and an exact substring match needs no pattern.
            if (search.isBlank() || targetText.contains(search)) {
                continue;
            }
            StringBuilder regex = new StringBuilder();
            // Splits the stripped search text on whitespace runs and rejoins the quoted words with
            // \s+, so "int  a =\n1" matches "int a = 1"; whitespace is still required wherever the
            // search text has it.
            for (String word : search.strip().split("\\s+")) {
                if (regex.length() > 0) {
                    regex.append("\\s+");
                }
                regex.append(Pattern.quote(word));
            }
            Matcher matcher = Pattern.compile(regex.toString()).matcher(targetText);
            // A single block that matches neither exactly nor by pattern fails the whole check.
            if (!matcher.find()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Skips at most one '\n' at index, so the line break after a marker is not part of the block
     * text.
     */
    private static int skipLineBreak(String text, int index) {
        return index < text.length() && text.charAt(index) == '\n' ? index + 1 : index;
    }

    /**
     * Drops only the final '\n' before the next marker; any other trailing blank lines stay in the
     * block.
     */
    private static String trimLastLineBreak(String text) {
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }
}
