/*
 * Post-processes each round of C/C++ batch unit-test generation. After the base class's
 * processing, it records the round's code into three static stores, then merges, saves and opens
 * the result. Code with no branch instruction is appended to genericTest. Branch code overwrites
 * its entry in test, and each TEST or HWTEST case in it is split out by getAllTestStringByPattern
 * into branchTest. The stores are static and shared by every handler, so reset must run before a
 * new batch, or the previous batch's cases carry over.
 */
package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.model.QuestionBodyData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * C/C++ BatchUt生成：每轮按分支生成用例，记录各分支已生成的用例供后续轮次（补充、反思、去重）使用
 */
public class CppBatchUTLineHandler extends CommonBatchUtLineHandler {
    /**
     * 分支指令（换行转义为\\n）到该分支最近一次生成的用例
     */
    public static final Map<String, String> test = new ConcurrentHashMap<>();

    /**
     * 无分支指令时生成的通用用例文本，按用例宏拆分后作为 general_ut
     */
    public static final StringBuffer genericTest = new StringBuffer();

    /**
     * 各分支生成的用例，作为 branch_ut
     */
    public static final List<String> branchTest = new CopyOnWriteArrayList<>();

    /**
     * gtest / HWTEST 用例的开头：宏名和括号内的用例套与用例名
     */
    private static final Pattern TEST_START =
        Pattern.compile("\\b(?:HWTEST_F|HWTEST_P|HWTEST|TEST_F|TEST_P|TEST)\\s*\\([^)]*\\)\\s*\\{");

    /**
     * CppBatchUTLineHandler
     *
     * @param project Project
     * @param indicator ProgressIndicator
     * @param body QuestionBodyData
     */
    public CppBatchUTLineHandler(
        @NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);
    }

    /**
     * 新的一次批量生成开始前清空上一次记录的用例
     */
    public static void reset() {
        // Clears each of the three stores; each is thread-safe on its own.
        test.clear();
        genericTest.setLength(0);
        branchTest.clear();
    }

    /**
     * 按用例宏拆出文本中的每个完整用例（含用例体）
     *
     * @param text 生成的测试代码
     * @return 用例列表，按出现顺序
     */
    public static List<String> getAllTestStringByPattern(CharSequence text) {
        List<String> tests = new ArrayList<>();
        // Null or empty text yields an empty list.
        if (StringUtils.isEmpty(text)) {
            return tests;
        }
        String code = text.toString();
        Matcher matcher = TEST_START.matcher(code);
        int from = 0;
        // Each search resumes after the previous case's closing brace, so a test macro written
        // inside a case body is not counted as a separate case.
        while (from < code.length() && matcher.find(from)) {
            // matcher.end() - 1 is the opening brace that the pattern ends on.
            int end = matchingBrace(code, matcher.end() - 1);
            if (end < 0) {
                // An unbalanced case, such as one cut off mid-stream, ends the scan; the cases
                // found before it are kept.
                break;
            }
            tests.add(code.substring(matcher.start(), end + 1));
            from = end + 1;
        }
        return tests;
    }

    private static int matchingBrace(String code, int open) {
        // Counts braces from the given opening brace and ignores braces inside string or char
        // literals and // comments. For example, in TEST(a,b){ if(x){ s="}"; } } the quoted brace
        // is skipped and the index of the final brace is returned.
        int depth = 0;
        for (int i = open; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"' || c == '\'') {
                i = skipLiteral(code, i);
            } else if (c == '/' && i + 1 < code.length() && code.charAt(i + 1) == '/') {
                int lineEnd = code.indexOf('\n', i);
                // i is set to the newline, or to the end of the text; the loop's i++ then steps
                // past it.
                i = lineEnd < 0 ? code.length() : lineEnd;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int skipLiteral(String code, int start) {
        char quote = code.charAt(start);
        int i = start + 1;
        while (i < code.length() && code.charAt(i) != quote) {
            // A backslash skips the escaped character too, so \" does not end the literal. The
            // index returned is the closing quote, or the text length when there is none.
            i += code.charAt(i) == '\\' ? 2 : 1;
        }
        return i;
    }

    @Override
    public void utPostProcess() {
        super.utPostProcess();
        Map<String, String> codeMap = getCodeMap();
        if (MapUtils.isEmpty(codeMap)) {
            info("None finished stream result");
            return;
        }
        // Recorded before the content is built, so this round's cases are stored even when the
        // merged content turns out empty.
        recordTests(codeMap);
        Map<String, String> testContentMap = buildContentMap(codeMap);
        Optional<String> fileContentOptional = getFileContent(testContentMap);
        // 合并后的内容在UI线程保存并打开；合并无内容时不写文件
        fileContentOptional.filter(StringUtils::isNotEmpty).ifPresent(s -> ApplicationManager.getApplication()
            .invokeLater(() -> {
                info("Code list: {}", codeMap);
                saveAndOpenFile(s);
            }));
    }

    /**
     * 记录本轮生成的用例：无分支指令的记为通用用例，其余按分支指令记录，后一轮同一分支的结果覆盖前一轮
     */
    private void recordTests(Map<String, String> codeMap) {
        codeMap.forEach((branchPath, code) -> {
            if (StringUtils.isEmpty(code)) {
                return;
            }
            // An empty key means the code has no branch instruction; such code is appended with a
            // newline separator and is not split into cases.
            if (StringUtils.isEmpty(branchPath)) {
                genericTest.append(code).append('\n');
                return;
            }
            // The branch's entry here is replaced by the newer code, but its split cases are added
            // to branchTest next to the earlier round's cases, which stay.
            test.put(branchPath, code);
            for (String branchCase : getAllTestStringByPattern(code)) {
                // Duplicates are detected by exact text, so two cases that differ only in
                // whitespace are both stored.
                if (!branchTest.contains(branchCase)) {
                    branchTest.add(branchCase);
                }
            }
        });
    }
}
