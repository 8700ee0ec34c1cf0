/*
 * Builds and reads unified diffs. generateUnifiedDiff applies replace blocks in memory to a file's
 * text and returns the java-diff-utils patch between the old and new lines in unified format.
 * parseDiffStartLine reads such text back and returns the new-file line number of the first
 * change.
 */
package com.huawei.snap.chat.agent.askagent.codemate.utils;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;
import com.huawei.snap.chat.agent.askagent.codemate.model.ReplaceBlock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * UnifiedDiff生成工具类
 */
public class UnifiedDiffUtil {
    /**
     * 生成统一的diff格式，相当于git diff的内容
     *
     * @param filePath        文件路径
     * @param replaceBlocks   替换块列表
     */
    public static String generateUnifiedDiff(String filePath, List<ReplaceBlock> replaceBlocks) throws IOException {
        // 读取原始文件内容
        Path path = Path.of(filePath);
        // The file is read twice, once whole for replacing and once as lines for the diff base;
        // both reads use UTF-8.
        String originalContent = Files.readString(path);
        List<String> originalLines = Files.readAllLines(path);
        String modifiedContent = originalContent;

        // 将所有replaceBlocks按照它们的顺序应用到原始内容上
        for (ReplaceBlock block : replaceBlocks) {
            // 获取SEARCH块和REPLACE块的内容
            String oldStr = block.getSearch();
            String newStr = block.getReplace();

            // 如果旧字符串和新块都不为空，则替换旧字符串为新块
            if (oldStr != null && newStr != null) {
                // Only the first occurrence is replaced, and a block whose search text is absent
                // is skipped silently; later blocks see the text as earlier blocks left it.
                int index = modifiedContent.indexOf(oldStr);
                if (index >= 0) {
                    modifiedContent = modifiedContent.substring(0, index) + newStr
                        + modifiedContent.substring(index + oldStr.length());
                }
            }
        }

        // 将修改后的内容分割成行
        // 这是一个兼容不同平台的写法（区别于System.lineSeparator()）
        List<String> modifiedLines = modifiedContent.lines().collect(Collectors.toList());

        // 使用java-diff-utils库计算差异
        Patch<String> patch = DiffUtils.diff(originalLines, modifiedLines);
        // 生成统一的diff格式，上下文行数为3
        List<String> unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff("a/" + filePath, "b/" + filePath, originalLines, patch, 3);

        // 将diff格式的内容转换为字符串并返回
        return String.join("\n", unifiedDiff);
    }

    // Hunk 头部，如 "@@ -5,4 +5,4 @@"，Group1 为更新文件的起始行
    private static final Pattern HUNK_PATTERN = Pattern.compile("^@@ -\\d+(?:,\\d+)? \\+(\\d+)(?:,\\d+)? @@");

    /**
     * 解析 HUNK 头中的行位置
     *
     * @param diffString Diff 字符串
     * @return 从 diff 中解析到的 HUNK头 中的行位置
     */
    public static int parseDiffStartLine(String diffString) {
        // Null or empty input gives 0, the same value as text with no hunk header.
        if (diffString == null || diffString.isEmpty()) {
            return 0;
        }
        // 拆成diff的各行内容
        String[] lines = diffString.split("\n");
        // 记录当前行数
        int lineNumber;
        // Only the first hunk is examined, since every path through its body returns.
        for (int i = 0; i < lines.length; i++) {
            Matcher hunkMatcher = HUNK_PATTERN.matcher(lines[i]);
            // 先找到 HUNK 头（@@ ）
            if (!hunkMatcher.find()) {
                continue;
            }
            // 正则表达式中Group1代表比对文件的起始行
            // 取出起始行
            lineNumber = Integer.parseInt(hunkMatcher.group(1));

            // 去找改动的第一行，并且累加当前行号
            for (int j = i + 1; j < lines.length; j++) {
                String line = lines[j];
                // 遇到下一个HUNK头，退出
                if (line.startsWith("@@ ")) {
                    break;
                }
                // Example: after @@ -5,7 +5,8 @@ come two context lines and then +x; the count
                // goes 5, 6, 7, and 7 is returned.
                if (line.startsWith("+") || line.startsWith("-")) {
                    return lineNumber;
                }
                if (line.startsWith(" ")) {
                    lineNumber++;
                }
            }
            // A hunk with no added or removed line falls back to the start line in its header.
            return Integer.parseInt(hunkMatcher.group(1));
        }
        // 如果找不到，或没找到 HUNK头（@@ ），则认为是比对文件的第 0 行
        return 0;
    }
}
