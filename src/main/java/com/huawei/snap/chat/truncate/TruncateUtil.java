/*
 * Shrinks unit-test requests until their JSON form fits a byte limit. truncate chooses a strategy
 * from the task type and the shape of the payload. Batch parameters lose entries from the end, a
 * master body is dropped whole, and single parameters are cut down to a fixed set of keys. UT-fix
 * requests first lose the source file code and then trailing test methods. Every size check
 * measures the UTF-8 byte length of the Gson output against one static limit shared by all
 * callers.
 */
package com.huawei.snap.chat.truncate;

import com.google.gson.Gson;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UT请求参数超长裁剪工具
 */
public class TruncateUtil {
    private static final Logger log = LoggerFactory.getLogger(TruncateUtil.class);

    private static final Gson GSON = new Gson();

    /**
     * The limit counts bytes of UTF-8 JSON, not characters. For example, 60000 Chinese characters
     * encode to 180000 bytes.
     */
    private static final int UT_MAX_DEFAULT_LENGTH = 60000;

    /**
     * UT请求体最大长度
     */
    private static int UT_MAX_LENGTH = UT_MAX_DEFAULT_LENGTH;

    /**
     * 重设参数最大长度
     */
    public static void resetMaxLength() {
        UT_MAX_LENGTH = UT_MAX_DEFAULT_LENGTH;
    }

    /**
     * 更新参数最大长度
     *
     * @param maxLength 最大长度
     */
    public static void updateMaxLength(int maxLength) {
        // The limit is a single static field, so a change applies to every later truncation in the
        // process.
        UT_MAX_LENGTH = maxLength;
    }

    /**
     * 超过长度的文件进行裁剪
     *
     * @param body 请求体
     * @param project 项目
     */
    public static void truncate(QuestionBodyData body, Project project) {
        if (MenuTaskEnum.UT.getType().equals(body.getTask())) {
            // A null map is replaced by a new empty map that is not set back on the body, so
            // clearing it below leaves the body unchanged.
            Map<String, Object> masterBody = Optional.ofNullable(body.getMasterBody()).orElse(new HashMap<>());
            Map<String, Object> taskParameters = Optional.ofNullable(body.getTaskParameters()).orElse(new HashMap<>());
            List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
            // Batch mode takes priority. The master body and the task parameters are cleared
            // whatever their size, and only the batch list is trimmed.
            if (CollectionUtils.isNotEmpty(batchTaskParameters)) {
                masterBody.clear();
                taskParameters.clear();
                TruncateUtil.truncateBatchUT(batchTaskParameters);
            } else if (MapUtils.isNotEmpty(masterBody)) {
                TruncateUtil.truncateUTMasterBody(masterBody, taskParameters);
            } else {
                TruncateUtil.truncateUTParameter(taskParameters);
            }
        } else if (MenuTaskEnum.UT_FIX.getType().equals(body.getTask())) {
            Map<String, Object> params = body.getTaskParameters();
            TruncateUtil.truncateUTFixParameter(params, project);
            // The question is replaced by the possibly shortened test code. This requires the task
            // parameters and their test_code entry to be non-null.
            body.setQuestion(params.get("test_code").toString());
        }
    }

    /**
     * 非MasterBody模式时，超过长度裁剪
     *
     * @param taskParameters 任务参数
     */
    public static void truncateUTParameter(Map<String, Object> taskParameters) {
        // The size is checked once. After keys are removed the map is not measured again, so it
        // can still exceed the limit.
        if (GSON.toJson(taskParameters).getBytes(StandardCharsets.UTF_8).length > UT_MAX_LENGTH) {
            List<String> defaultKeys = Arrays.asList("test_code", "code", "language", "ide");
            List<String> truncateKeys = new ArrayList<>();
            // Keys are collected first and removed afterwards, because removing from a HashMap
            // while iterating its key set throws ConcurrentModificationException. For example,
            // {test_code, code, language, ide, imports} loses only imports.
            taskParameters.keySet().forEach(key -> {
                if (!defaultKeys.contains(key)) {
                    truncateKeys.add(key);
                }
            });
            truncateKeys.forEach(taskParameters::remove);
        }
    }

    /**
     * 长度超过上限时，如果有MasterBody，需要进行裁剪
     *
     * @param masterBody MasterBody
     * @param taskParameters 任务参数
     */
    public static void truncateUTMasterBody(Map<String, Object> masterBody,
                                            Map<String, Object> taskParameters) {
        // Only the master body's size is checked. If it fits, taskParameters are not touched, even
        // when they are large.
        if (GSON.toJson(masterBody).getBytes(StandardCharsets.UTF_8).length > UT_MAX_LENGTH) {
            masterBody.clear();
            TruncateUtil.truncateUTParameter(taskParameters);
        }
    }

    /**
     * 超过长度时逐个移除最后的任务参数
     *
     * @param batchTaskParameters 批量任务参数
     */
    public static void truncateBatchUT(List<Map<String, Object>> batchTaskParameters) {
        String str = GSON.toJson(batchTaskParameters);
        // Entries are removed from the end one at a time, with a fresh serialization after each.
        // For example, three entries of about 25000 bytes each (75000 in total) lose the last one
        // and stop at about 50000.
        while (!batchTaskParameters.isEmpty()
                && str.getBytes(StandardCharsets.UTF_8).length > UT_MAX_LENGTH) {
            batchTaskParameters.remove(batchTaskParameters.size() - 1);
            str = GSON.toJson(batchTaskParameters);
        }
    }

    /**
     * UT-FIX参数超过长度限制时进行裁剪
     *
     * @param taskParameters 任务参数
     * @param project 项目
     */
    public static void truncateUTFixParameter(Map<String, Object> taskParameters, Project project) {
        // Recursive: each pass removes one thing and measures again. It ends once the JSON fits or
        // there is nothing left to remove.
        if (GSON.toJson(taskParameters).getBytes(StandardCharsets.UTF_8).length <= UT_MAX_LENGTH) {
            return;
        }
        // 场景一：优先截取单测上文代码
        String srcFileCode = taskParameters.getOrDefault("source_file_code", "").toString();
        // The source code is dropped first and in full. The recursive call then moves on to
        // removing tests if the JSON is still too large.
        if (StringUtil.isNotEmpty(srcFileCode)) {
            taskParameters.put("source_file_code", "");
            truncateUTFixParameter(taskParameters, project);
            return;
        }
        // 场景二：若上文代码为空，则去掉最后一个单测
        Object obj = taskParameters.get("test_code");
        // A missing or non-string test_code ends truncation, even though the parameters are still
        // over the limit.
        if (!(obj instanceof String)) {
            return;
        }
        String testCode = (String) obj;
        // Deleting PSI elements needs a write action, and the recursive passes run nested inside
        // this one.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            PsiFile psiFile = FileUtil.getPsiFile(testCode, project);
            PsiClassUtil.getMainClass(psiFile).ifPresent(psiClass -> {
                List<PsiMethod> collect =
                        Stream.of(psiClass.getMethods()).filter(PsiMethodUtil::isTest).collect(Collectors.toList());
                // At least one test method is always kept. Deletion happens only with two or more
                // tests, so no main class or a single test ends the recursion.
                if (CollectionUtils.isNotEmpty(collect) && collect.size() > 1) {
                    PsiMethod last = collect.get(collect.size() - 1);
                    log.info("UT-FIX truncation: {}", last.getText());
                    last.delete();
                    // test_code is updated from the edited PSI text, so the next pass measures the
                    // shortened source.
                    taskParameters.put("test_code", psiFile.getText());
                    truncateUTFixParameter(taskParameters, project);
                }
            });
        });
    }
}
