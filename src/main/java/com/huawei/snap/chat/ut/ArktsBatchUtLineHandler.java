/*
 * Pulls a branch condition out of an ArkTS unit-test prompt and, after a batch stream ends, turns
 * the collected code into one test file. utPostProcess runs the parent step and builds a content
 * map from the code map. It then merges that map through a reflectively loaded utility inside a
 * write command, and saves and opens the result later on the UI thread.
 */
package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.model.QuestionBodyData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * ArkTS BatchUt生成
 */
public class ArktsBatchUtLineHandler extends CommonBatchUtLineHandler {
    /**
     * The doubled backslashes make the regex match a backslash followed by n, so it expects the
     * prompt with its line breaks escaped, as in a JSON string; group 1 is the shortest text
     * between the arkts fence and the closing fence.
     */
    private static final Pattern PATTERN =
        Pattern.compile("你编写的单元测试用例需要让如下的条件表达式为True：\\\\n```arkts\\\\n(.*?)\\\\n```\\\\n在编写测试方法和测试套时");

    /**
     * ArktsBatchUtLineHandler
     *
     * @param project Project
     * @param indicator ProgressIndicator
     * @param body QuestionBodyData
     */
    public ArktsBatchUtLineHandler(
        @NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);
    }

    @Override
    public String getBranchPathString(String conditionAndExpression) {
        // Example: the fixed sentence, a backslash-n, "a > 0 ", then a backslash-n before the
        // closing fence yields "a > 0"; text without the sentence yields the empty string.
        Matcher matcher = PATTERN.matcher(conditionAndExpression);
        if (matcher.find()) {
            String branchPath = matcher.group(1).trim();
            if (StringUtils.isEmpty(branchPath)) {
                return "";
            }
            return branchPath;
        } else {
            return "";
        }
    }

    @Override
    public void utPostProcess() {
        super.utPostProcess();
        Map<String, String> codeMap = getCodeMap();
        if (MapUtils.isEmpty(codeMap)) {
            info("None finished stream result");
            return;
        }
        Map<String, String> testContentMap = buildContentMap(codeMap);
        Optional<String> fileContentOptional = getFileContent(testContentMap);
        // getFileContent yields Optional.of("") when the reflective call fails, so this step still
        // runs, with an empty string.
        fileContentOptional.ifPresent(s -> ApplicationManager.getApplication().invokeLater(() -> {
            info("Code list: {}", codeMap);
            saveAndOpenFile(s);
        }));
    }

    @Override
    public Optional<String> getFileContent(Map<String, String> testContentMap) {
        // Runs as a write command so the utility may change project files; a missing class or
        // method, an exception inside the call, or a result that is not an Optional all give an
        // empty string.
        return WriteCommandAction.runWriteCommandAction(project, (Computable<Optional<String>>) () -> {
            try {
                Class<?> arktsBatchUtPostProcessUtilClazz =
                    Class.forName("com.huawei.code.hos.util.ArktsBatchUtPostProcessUtil");
                Method postProcessMethod = arktsBatchUtPostProcessUtilClazz.getMethod(
                    "mergeTestContentWithPostProcess", Map.class, Project.class);
                Object result = postProcessMethod.invoke(arktsBatchUtPostProcessUtilClazz, testContentMap, project);
                return result instanceof Optional ? (Optional<String>) result : Optional.of("");
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                     IllegalAccessException exception) {
                return Optional.of("");
            }
        });
    }
}
