/*
 * Applies line-based edits, given as JSON, to a text file, and parses SEARCH/REPLACE diff text.
 * getChangeContent splits the file into lines and passes them to change. change normalises each
 * line_range with formatBlockArrays, sorts the entries by descending start line, and hands each
 * one to modify, delete or add. Those three first validate the range with checkLines and then edit
 * the shared line list in place. buildLines joins the result back together. parseDiffBlocksReplace
 * works on its own and returns only the first SEARCH/REPLACE pair found in the text.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.ReplaceBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 修改区块工具类
 *
 */
public class ReplaceBlockUtil {
    /**
     * JSON keys and operation names expected in the change payload. Operation names other than
     * these three are ignored.
     */
    private static final String CHANGES = "changes";
    private static final String OPERATION = "operation";
    private static final String LINE_RANGE = "line_range";
    private static final String CONTENT = "content";
    private static final String MODIFY = "modify";
    private static final String DELETE = "delete";
    private static final String ADD = "add";

    /**
     * 获取修改后的内容
     *
     * @param block       块
     * @param fileContent 文件内容
     */
    public static String getChangeContent(String block, String fileContent) {
        // A LinkedList is used because entries are removed and inserted by index. split drops
        // trailing empty strings, so blank lines at the end of the file are lost.
        List<String> lines = new LinkedList<>(Arrays.asList(fileContent.split("\n")));
        // 修改内容
        change(block, lines);
        // 构建结果
        return buildLines(lines);
    }

    public static ReplaceBlock parseDiffBlocksReplace(String diffString) {
        List<ReplaceBlock> diffBlocks = new ArrayList<>();
        // Text before the first marker forms its own piece. If that piece is not blank, it must
        // also contain "=======", or parts[1] throws.
        String[] blocks = diffString.split("<<<<<<< SEARCH");
        for (String block : blocks) {
            if (block.trim().isEmpty()) {
                continue;
            }
            String[] parts = block.split("=======");
            String search = parts[0].trim();
            String replace = parts[1].split(">>>>>>> REPLACE")[0].trim();
            diffBlocks.add(new ReplaceBlock(search, replace));
        }
        // Only the first parsed pair is returned. Input with no non-blank piece leaves the list
        // empty, and get(0) then throws IndexOutOfBoundsException.
        return diffBlocks.get(0);
    }

    /**
     * 修改部分内容
     *
     * @param blockString 区块字符串
     * @param lines       行
     */
    private static void change(String blockString, List<String> lines) {
        // Any exception (bad JSON, a missing "changes" array, a non-numeric range) is caught
        // below. Entries applied before the failure stay applied, and the later ones are skipped.
        LogUtil.info("blockString: {}", blockString);
        try {
            // {"changes":[{"operation":"delete","line_range":"10,11"},{"operation":"delete","line_range":"5,7"},{"operation":"delete","line_range":"1,2"}]}
            JSONObject blockChanges = JSONObject.parseObject(blockString);
            JSONArray blockArrays = blockChanges.getJSONArray(CHANGES);
            // 修改格式
            formatBlockArrays(blockArrays);
            // 区块按起始行降序
            sortBlockArrays(blockArrays);
            for (int i = 0; i <= blockArrays.size() - 1; i++) {
                // 操作类型
                String operation = blockArrays.getJSONObject(i).getString(OPERATION);
                if (MODIFY.equals(operation)) {
                    modify(blockArrays.getJSONObject(i), lines);
                    continue;
                }
                if (DELETE.equals(operation)) {
                    delete(blockArrays.getJSONObject(i), lines);
                    continue;
                }
                if (ADD.equals(operation)) {
                    add(blockArrays.getJSONObject(i), lines);
                }
            }
        } catch (Exception e) {
            LogUtil.error("change: ", e);
        }
        LogUtil.info("changeBlockString: {}", lines);
    }

    /**
     * 修改格式
     * {"changes":[{"operation":"modify","line_range":"15","content":"this is a modify"}]}
     *
     * @param blockArrays block arrays
     */
    private static void formatBlockArrays(JSONArray blockArrays) {
        // Must run before sorting and before checkLines, which both read the second number of
        // every range.
        LogUtil.info("before format BlockArrays: {}", blockArrays);
        try {
            // 格式化内容
            for (int i = 0; i < blockArrays.size(); i++) {
                JSONObject jsonObject = blockArrays.getJSONObject(i);
                String lineRange = jsonObject.getString(LINE_RANGE);
                String[] line = lineRange.split(",");
                if (line.length == 1) {
                    // A single line "15" becomes "15,15", so one-line ranges look like two-number
                    // ranges. An entry without line_range throws, which stops formatting of the
                    // entries after it.
                    String newLineRange = line[0] + "," + line[0];
                    jsonObject.put(LINE_RANGE, newLineRange);
                }
            }
        } catch (Exception e) {
            LogUtil.error("format block fail. block: {}, error: {}", blockArrays, e);
        }
        LogUtil.info("after format BlockArrays: {}", blockArrays);
    }

    /**
     * 对区块的排序
     *
     * @param blockArrays block arrays
     */
    private static void sortBlockArrays(JSONArray blockArrays) {
        LogUtil.info("before sort blockArrays: {}", blockArrays);
        try {
            // 依据内容line_range
            blockArrays.sort((o1, o2) -> {
                // Entries that are not JSON objects compare as equal and keep their relative
                // place.
                if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
                    JSONObject a = (JSONObject) o1;
                    JSONObject b = (JSONObject) o2;
                    String lineRange1 = a.getString(LINE_RANGE);
                    String lineRange2 = b.getString(LINE_RANGE);
                    int line1 = Integer.parseInt(lineRange1.split(",")[0]);
                    int line2 = Integer.parseInt(lineRange2.split(",")[0]);
                    // Arguments are swapped to give descending start lines. Ranges that share a
                    // start line are not ordered by their end.
                    return Integer.compare(line2, line1);
                }
                return 0;
            });
        } catch (Exception e) {
            LogUtil.error("sort block fail. block: {}, error: {}", blockArrays, e);
        }

        LogUtil.info("after sort blockArrays: {}", blockArrays);
    }

    /**
     * 修改
     * {"operation":"modify","line_range":"5,7","content":"this is a modify"}
     *
     * @param modify 修改
     * @param lines  行
     */
    private static void modify(JSONObject modify, List<String> lines) {
        // Skips the entry when checkLines reports a bad range. Parse errors inside the try are
        // only logged.
        if (checkLines(modify, lines)) {
            LogUtil.error("block is error. block: {}, lines: {}", modify, lines);
            return;
        }
        try {
            String lineRange = modify.getString(LINE_RANGE);
            String content = modify.getString(CONTENT);
            String[] line = lineRange.split(",");
            int lineStart = Integer.parseInt(line[0]) - 1;
            int lineEnd = Integer.parseInt(line[1]) - 1;
            // 修改
            lines.subList(lineStart + 1, lineEnd + 1).clear();
            lines.set(lineStart, content);
        } catch (Exception e) {
            LogUtil.error("modify block fail. block: {}, lines: {}, error: {}", modify, lines, e);
        }
    }

    /**
     * 删除
     * {"operation":"delete","line_range":"5,7"}
     *
     * @param delete 删除
     * @param lines  行
     */
    private static void delete(JSONObject delete, List<String> lines) {
        // A range that fails checkLines is logged and left out.
        if (checkLines(delete, lines)) {
            LogUtil.error("block is error. block is: {}, lines is: {}", delete, lines);
            return;
        }
        try {
            String lineRange = delete.getString(LINE_RANGE);
            String[] line = lineRange.split(",");
            int lineStart = Integer.parseInt(line[0]) - 1;
            int lineEnd = Integer.parseInt(line[1]) - 1;
            // 删除
            lines.subList(lineStart, lineEnd + 1).clear();
        } catch (Exception e) {
            LogUtil.error("delete block fail. block: {}, lines: {}, error: {}", delete, lines, e);
        }
    }

    /**
     * 添加
     * {"operation":"add","line_range":"5","content":"this is a add"}
     *
     * @param add   添加
     * @param lines 行
     */
    private static void add(JSONObject add, List<String> lines) {
        // After formatting, "5" has become "5,5", so checkLines accepts any line from 1 to the
        // current line count.
        if (checkLines(add, lines)) {
            LogUtil.error("block is error. block is: {}, lines is: {}", add, lines);
            return;
        }
        try {
            String lineRange = add.getString(LINE_RANGE);
            String content = add.getString(CONTENT);
            String[] line = lineRange.split(",");
            int startLine = Integer.parseInt(line[0]) - 1;
            // 添加
            lines.add(startLine + 1, content);
        } catch (Exception e) {
            LogUtil.error("add block fail. block: {}, lines: {}, error: {}", add, lines, e);
        }
    }

    /**
     * 检查lines
     *
     * @param block block
     * @param lines lines
     */
    private static boolean checkLines(JSONObject block, List<String> lines) {
        // Returns true when the entry must be skipped. Ranges are 1-based and inclusive, and must
        // lie within the current list size.
        if (block == null || lines == null) {
            LogUtil.error("block or lines is null. block: {}, lines: {}", block, lines);
            return true;
        }

        String lineRange = block.getString(LINE_RANGE);
        String[] line = lineRange.split(",");
        // Expects a "start,end" range. A missing second number throws here, outside the callers'
        // try blocks, and reaches the catch in change.
        int lineStart = Integer.parseInt(line[0]) - 1;
        int lineEnd = Integer.parseInt(line[1]) - 1;

        if (lineStart > lineEnd) {
            LogUtil.error("lineStart larger than lineEnd. block: {}, lines: {}", block, lines);
            return true;
        }
        if (lineStart < 0) {
            LogUtil.error("block line less than 0. block: {}, lines: {}", block, lines);
            return true;
        }
        // Checked against the list as already changed by earlier entries. The descending order
        // means those entries only touched lines after this range's start.
        if (lineEnd > lines.size() - 1) {
            LogUtil.error("block line out of range. block: {}, lines: {}", block, lines);
            return true;
        }

        return false;
    }

    /**
     * 构建行
     *
     * @param lines 行
     */
    private static String buildLines(List<String> lines) {
        // 构建结果
        StringBuilder line = new StringBuilder();
        // Each line, the last one included, is followed by the platform line separator, so the
        // text always ends with a separator.
        for (String str : lines) {
            line.append(str).append(System.lineSeparator());
        }
        LogUtil.info("buildLines: {}", line);
        return ContentUtil.replaceSymbol(line.toString());
    }
}
