/*
 * Pulls tagged sections such as <fix_dt>, <file_path>, <fix_time>, <plan>, <path> and <content>
 * out of reply text, including replies whose closing tag has not arrived yet. getCompileFixOutPut
 * and getCodeGenerationOutPut turn those sections into tool-call JSON objects through toolCall and
 * pass them to a consumer. The remaining helpers count lines, decode HTML entities, split
 * parameter-type lists, renumber lines and write text into an IDE document. All members are
 * static, and they share only the precompiled patterns.
 */
package com.huawei.utcore.java.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.utcore.common.utils.CommonContentUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.FileParam;
import com.huawei.utcore.java.agent.constant.Constant;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 文本内容处理工具类
 *
 */
public class ContentUtil {
    /**
     * Reluctant with DOTALL, so the capture can span lines and stops at the first closing tag.
     */
    private static final Pattern FIXDTPATTERN = Pattern.compile("<fix_dt>(.*?)</fix_dt>", Pattern.DOTALL);
    private static final Pattern FIXPATHPATTERN = Pattern.compile("<file_path>(.*?)</file_path>", Pattern.DOTALL);
    /**
     * Captures from <fix_dt> to the end of input and drops a trailing "</" plus letters, so
     * "<fix_dt>abc</fi" yields "abc".
     */
    private static final Pattern FIXDTPARTPATTERN = Pattern.compile("<fix_dt>([\\s\\S]*?)(?:</[a-zA-Z]*)?$", Pattern.DOTALL);
    /**
     * Matches a leading "digits, colon, spaces" prefix, e.g. the "12:  " in "12:  foo".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\d+:\\s*");

    /**
     * 提取指定标签之间的内容。如果标签不存在，返回空字符串。
     *
     * @param tag  提取标签
     * @param text 需要提取的对象
     * @return 标签之间的内容
     */
    public static String extractTagContent(String text, String tag) {
        // Null or empty text or tag yields "" rather than throwing.
        if (text == null || tag == null || text.isEmpty() || tag.isEmpty()) {
            return "";
        }

        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";

        int startIndex = text.indexOf(startTag);
        if (startIndex == -1) {
            return ""; // 起始标签未找到
        }

        // The end tag is searched only after the start tag, so for tag "a" the text "</a><a> x
        // </a>" yields "x".
        int endIndex = text.indexOf(endTag, startIndex + startTag.length());
        if (endIndex == -1) {
            return ""; // 结束标签未找到
        }

        // 提取标签之间的内容，并移除多余的空格
        return text.substring(startIndex + startTag.length(), endIndex).trim();
    }

    /**
     * 获取文本内容的行数
     *
     * @param text 需要获取行数的内容
     * @return 总行数
     */
    public static String getContentLine(String text) {
        if (StringUtils.isNotBlank(text)) {
            // Trimming first drops leading and trailing blank lines, so "a\nb\n" gives "2";
            // splitting on "\n" counts "\r\n" lines the same way.
            String[] split = text.trim().split("\n");
            return String.valueOf(split.length);
        }
        return "0";
    }

    /**
     * 提取 <fix_dt> 标签中的内容
     *
     * @param text 包含标记的字符串
     * @return 修复的内容部分，如果没有找到返回空字符串
     */
    public static String getFixDtContent(String text) {
        Matcher matcher = FIXDTPATTERN.matcher(text);
        // Only the first complete pair is used; each replace removes every occurrence, including
        // any "]}" inside the content.
        if (matcher.find()) {
            // 获取 <fix_dt> 和 </fix_dt> 之间的内容
            return matcher.group(1)
                    .trim()
                    .replace("{\"changes\":[", "")
                    .replace("]}", "");
        }
        // Fallback for text where </fix_dt> is still missing, such as a reply that is still
        // arriving.
        Matcher partMatcher = FIXDTPARTPATTERN.matcher(text);
        if (partMatcher.find()) {
            // 结束标签不完整时，获取 <fix_dt> 之后的内容
            return partMatcher.group(1)
                    .trim()
                    .replace("{\"changes\":[", "")
                    .replace("]}", "");
        }
        return StringUtils.EMPTY; // 如果没有找到，返回空字符串
    }

    /**
     * 提取 <file_path> 标签中的内容
     *
     * @param text 包含标记的字符串
     * @return 文件路径，如果没有找到返回空字符串
     */
    public static String getFixFilePath(String text) {
        // Only the first <file_path> pair is read; there is no partial-tag fallback here.
        Matcher matcher = FIXPATHPATTERN.matcher(text);
        if (matcher.find()) {
            // 获取 <file_path> 和 </file_path> 之间的内容
            return matcher.group(1).trim();
        }
        return StringUtils.EMPTY; // 如果没有找到，返回空字符串
    }

    /**
     * 替换符号，将HTML实体还原为对应字符并移除回车符
     *
     * @param content 包含符号的字符串
     * @return 替换后的字符串
     */
    public static String replaceSymbol(String content) {
        // Null and empty input both give "". The final replace turns "\r\n" into "\n".
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        // "&amp;" is decoded after "&lt;" and "&gt;", so "&amp;lt;" ends as "&lt;" rather than
        // "<". The patterns hold no regex metacharacters, so replaceAll acts as a literal replace
        // here.
        content = content.replaceAll("&nbsp;", " ")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">")
                .replaceAll("&amp;", "&")
                .replaceAll("&quot;", "\"")
                .replaceAll("&apos;", "'")
                .replaceAll("&#160;", " ")
                .replaceAll("&#60;", "<")
                .replaceAll("&#62;", ">")
                .replaceAll("&#38;", "&")
                .replaceAll("&#34;", "\"")
                .replaceAll("&#39;", "'")
                .replace("\r", "");
        return content;
    }

    /**
     * 从方法签名中提取参数类型列表
     *
     * @param params 以逗号分隔的参数类型，泛型内的逗号不作分隔
     * @return 参数类型列表
     */
    public static List<String> getParamTypes(String params) {
        // depth counts open angle brackets, so a comma only splits at depth 0: "Map<String,
        // Integer>, int" gives ["Map<String, Integer>", "int"].
        List<String> paramTypes = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int depth = 0;

        for (char c : params.toCharArray()) {
            if (c == '<') {
                depth++;
            }
            if (c == '>') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                paramTypes.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }

        // The last segment is added after the loop, so "" yields [""] and a trailing comma yields
        // a trailing "".
        paramTypes.add(sb.toString().trim());
        return paramTypes;
    }

    /**
     * 保存内容到对应的测试文件
     *
     * @param path 文件路径
     * @param content 文件内容
     * @param project 项目
     */
    public static void saveDocumentContentByOriRelativePath(String path, String content, Project project) {
        // Resolves the test file that FileParam derives from the project and path; a null result
        // is logged and skipped by saveDocumentContent.
        FileParam fileParam = new FileParam(project, path);
        // 查找文件
        VirtualFile testFile = fileParam.getTestVirtualFile();
        saveDocumentContent(testFile, content, project);
    }

    public static void saveDocumentContent(VirtualFile file, String content, Project project) {
        try {
            // Null, invalid or directory files are logged and nothing is written.
            if (file == null || !file.isValid() || file.isDirectory()) {
                LogUtil.error("[saveDocument] Invalid virtualFile: " + file);
                return;
            }
            FileDocumentManager fdm = FileDocumentManager.getInstance();
            // The document lookup runs inside a read action, as the platform requires for model
            // access.
            Document newDocument = ReadAction.compute(() -> fdm.getDocument(file));
            if (newDocument == null) {
                LogUtil.error("[saveDocument] Document not found for: " + file.getPath());
                return;
            }
            // 使用WriteCommandAction确保在写操作中进行的修改是安全的
            WriteCommandAction.runWriteCommandAction(project, () -> {
                // Pending PSI changes are committed before the text is replaced, and read-only is
                // cleared so setText can proceed; saveDocument then writes the document to disk.
                // Exceptions here are only logged.
                try {
                    // 确保文档修改提交到PSI
                    PsiDocumentManager.getInstance(project).commitAllDocuments();
                    // 设置为非只读
                    newDocument.setReadOnly(false);
                    newDocument.setText(content);
                    // 执行保存操作
                    fdm.saveDocument(newDocument);
                } catch (Exception e) {
                    LogUtil.error("saveDocument: ", e);
                }
            });
            // Runs whenever the write command returns, including when the inner block only logged
            // an exception.
            LogUtil.info("[saveDocumentContent] File saved successfully to {}", file.getPath());
        } catch (Exception e) {
            LogUtil.error("saveDocumentContent: ", e);
        }
    }

    /**
     * Null or empty input gives ""; ["a","b"] becomes "a" and "b" joined by the platform line
     * separator.
     */
    public static String buildStringList(List<String> lists) {
        if (CollectionUtils.isEmpty(lists)) {
            return "";
        }
        return String.join(System.lineSeparator(), lists);
    }

    /**
     * Only the first character is lowercased: "FooBar" becomes "fooBar" and "URL" becomes "uRL".
     * Null or empty input is returned unchanged.
     */
    public static String convertToCamelCase(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        char firstChar = Character.toLowerCase(input.charAt(0));
        if (input.length() == 1) {
            return String.valueOf(firstChar);
        }
        return firstChar + input.substring(1);
    }

    /**
     * The separator comes from CommonContentUtil.getLineBreak and is used as a regex by split,
     * which drops trailing empty lines.
     */
    public static String addLineNumber(String oldContent) {
        String lineBreak = CommonContentUtil.getLineBreak(oldContent);
        String[] lines = oldContent.split(lineBreak);

        StringBuilder newContent = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // 移除行首的原数字
            Matcher matcher = NUMBER_PATTERN.matcher(line);
            // An existing "N: " prefix is stripped first, so running this twice does not stack
            // numbers: "3: foo" on the first line becomes "1: foo".
            if (matcher.find()) {
                line = line.substring(matcher.end());
            }
            // 添加新的行号
            newContent.append(i + 1).append(": ").append(line).append(lineBreak);
        }
        // trim removes the final line break appended after the last line.
        return newContent.toString().trim();
    }

    /**
     * 提取 <fix_time> 标签中的修复次数；标签还未完整返回时为 "0"
     *
     * @param text 模型返回
     * @return 修复次数
     */
    public static String getFixTime(String text) {
        // A missing tag, an unfinished tag or non-digit content such as "1 2" all give "0".
        String fixTime = extractTagContent(text, "fix_time");
        return StringUtils.isNumeric(fixTime) ? fixTime : "0";
    }

    /**
     * 提取 <plan> 标签中的计划内容
     *
     * @param text 模型返回
     * @return 计划内容
     */
    public static String getPlan(String text) {
        // Returns the trimmed text of the first <plan> pair, or "" if there is none.
        return extractTagContent(text, "plan");
    }

    /**
     * fix 序列完整返回且已到最后一次修复时，把它作为 fix_dt 工具调用交给 consumer
     *
     * @param text     模型返回
     * @param project  当前项目
     * @param consumer 工具调用输出的接收方
     */
    public static void getCompileFixOutPut(String text, Project project, Consumer<JSONObject> consumer) {
        // The consumer is called only after </file_path> has arrived and the fix count has reached
        // Constant.FIX_TIME. A digit string beyond int range makes parseInt throw.
        if (!text.contains("</file_path>") || Integer.parseInt(getFixTime(text)) < Constant.FIX_TIME) {
            return;
        }
        // fix_dt may come from the partial-tag pattern, so its content can lack a closing tag.
        JSONObject arguments = new JSONObject();
        arguments.put("fix_dt", getFixDtContent(text));
        arguments.put("fix_time", getFixTime(text));
        arguments.put("file_path", getFixFilePath(text));
        consumer.accept(toolCall("fix_dt", arguments));
    }

    /**
     * 生成用例：测试文件已存在时返回 true，由调用方融合到已有文件；否则把 write_to_file 工具调用交给 consumer
     *
     * @param text     模型返回（可能未完整）
     * @param project  当前项目
     * @param consumer 工具调用输出的接收方
     * @return 是否融合到已有测试文件
     */
    public static boolean getCodeGenerationOutPut(String text, Project project, Consumer<JSONObject> consumer) {
        // The source path is read from the project's DTAgentPersistentState, not passed in.
        FileParam fileParam = new FileParam(project, DTAgentPersistentState.getInstance(project).getFilePath());
        // If the test file already has content, the method returns true without calling the
        // consumer.
        if (StringUtils.isNotEmpty(fileParam.getTestFileContent())) {
            return true;
        }
        // The capture ends at </content> or at the end of input, so a partial reply still yields
        // its content. [\s\S] spans newlines without DOTALL.
        Matcher matcher = Pattern.compile("<content>([\\s\\S]*?)(?:</content>|$)").matcher(text);
        JSONObject arguments = new JSONObject();
        // An absent or empty <path> falls back to FileParam's absolute test path.
        arguments.put("path", StringUtils.defaultIfEmpty(extractTagContent(text, "path"), fileParam.getTestAbsolutePath()));
        arguments.put("content", matcher.find() ? matcher.group(1).trim() : "");
        consumer.accept(toolCall("write_to_file", arguments));
        return false;
    }

    /**
     * Builds {"type":"function_call","name":name,"arguments":arguments}.
     */
    private static JSONObject toolCall(String name, JSONObject arguments) {
        JSONObject toolCall = new JSONObject();
        toolCall.put("type", "function_call");
        toolCall.put("name", name);
        toolCall.put("arguments", arguments);
        return toolCall;
    }
}
