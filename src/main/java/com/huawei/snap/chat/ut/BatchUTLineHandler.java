/*
 * Handles a batch of Java unit-test answers, with one stream result per target method. The
 * constructor reads the test and mock frameworks from the first task parameter, and initResults
 * pairs each task parameter with its PsiMethod. utPostProcess takes the finished answers, pulls
 * the code block out of each markdown reply, and merges them with their methods into one test file
 * under a write command. Writing, opening, notifying and recording that file then happen on the UI
 * thread, and an empty save result ends with an error log.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.plugin.utils.FileUtils;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 批量ut流式处理
 */
public class BatchUTLineHandler extends CommonBatchUtLineHandler {

    /**
     * Both frameworks stay null when there are no task parameters.
     */
    private TestFrameworkEnum testFrameworkEnum;
    private MockFrameworkEnum mockFrameworkEnum;

    /**
     * Links one streamed answer to the method it tests; psiMethod is null when the lookup in
     * initResults misses.
     */
    static class JavaStreamResult extends StreamResult {
        final PsiMethod psiMethod;

        public JavaStreamResult(PsiMethod psiMethod) {
            this.psiMethod = psiMethod;
        }
    }

    /**
     * BatchUTLineHandler
     *
     * @param project   Project
     * @param indicator ProgressIndicator
     * @param body      QuestionBodyData
     */
    public BatchUTLineHandler(
            @NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);
        if (!body.getBatchTaskParameters().isEmpty()) {
            Map<String, Object> taskParameters = body.getBatchTaskParameters().get(0);
            // Both keys must be present in the first parameter map, because calling toString on a
            // missing value throws NullPointerException.
            String testFrameworkEnumStr = taskParameters.get("test_framework").toString();
            this.testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(testFrameworkEnumStr);
            String mockFrameworkEnumStr = taskParameters.get("mock_framework").toString();
            this.mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(mockFrameworkEnumStr);
        }
    }

    @Override
    public void utPostProcess() {
        List<Pair<PsiMethod, String>> methodCodePairList =
                streamResults.stream()
                        .filter(result -> result.isDone && result instanceof JavaStreamResult)
                        .map(result -> Pair.of(((JavaStreamResult) result).psiMethod,
                                PostProcessUtils.getCodeBlockFromMd(result.content)))
                        .filter(pair -> {
                            // Answers whose method lookup failed are logged and dropped instead of
                            // merged.
                            if (pair.getKey() == null) {
                                info("PsiMethod is null, content: {}", pair.getValue());
                                return false;
                            }
                            return true;
                        })
                        .collect(Collectors.toList());
        // With no usable answers, no file is written or opened.
        if (methodCodePairList.isEmpty()) {
            info("None finished stream result");
            return;
        }
        // Merging runs in a write command because it may change project files, and it finishes
        // before the UI-thread step is queued.
        String fileContent = WriteCommandAction.runWriteCommandAction(project, (Computable<String>) () ->
                PostProcessUtil.mergeTestFileWithPostProcess(
                        methodCodePairList, testFrameworkEnum, mockFrameworkEnum, project));
        ApplicationManager.getApplication().invokeLater(() -> {
            debug("PsiMethod and Code list: {}", methodCodePairList);
            // Writes to testFileTargetPath; an empty Optional or an empty path goes to the error
            // branch.
            Optional<String> testFileSavePath = FileUtils.writeWithConfirm(fileContent, testFileTargetPath, project);
            if (testFileSavePath.isPresent() && StringUtil.isNotEmpty(testFileSavePath.get())) {
                String filePath = testFileSavePath.get();
                // The file opens at once, and the notification action lets the user open it again
                // later.
                openFile(filePath);
                // 右下角通知弹窗
                NotificationUtil.info(project, I18nBundle.message("utbot.batch.label.text"), "",
                        new NotificationAction(filePath) {
                            @Override
                            public void actionPerformed(@NotNull AnActionEvent event,
                                    @NotNull Notification notification) {
                                BatchUTLineHandler.this.openFile(filePath);
                            }
                        });
                // The saved text is read back from the virtual file, so the temporary copy and the
                // report both use what was written, keyed by the answer id.
                try {
                    // 保存临时文件和发送埋点信息
                    String testFileContent = VfsUtil.loadText(com.huawei.utcore.common.utils.FileUtils.getVirtualFile(
                            new File(filePath), true));
                    com.huawei.snap.chat.util.FileUtils.saveTempUtFile(project, traceInfo.answerId, filePath,
                            testFileContent);
                    BatchUTDottingUtil.BatchUtDottingToAgent(project, traceInfo.answerId);
                } catch (IOException e) {
                    // A read failure skips the temporary copy and the report but leaves the opened
                    // file as it is.
                    error("Read file error: {}", e.getMessage());
                }
            } else {
                error("Save test file[{}] fail", testFileTargetPath);
            }
        });
    }

    @Override
    protected void initResults(int size) {
        // Index i of streamResults matches index i of batchTaskParameters, so size must not exceed
        // that list's length.
        List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
        Map<Map<String, Object>, PsiMethod> parameterToPsiMethod = body.getTaskParameterToPsiMethod();
        this.streamResults = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            // The lookup uses map content equality, so a parameter map changed after being put in
            // as a key may no longer be found.
            PsiMethod psiMethod = parameterToPsiMethod.get(batchTaskParameters.get(i));
            streamResults.add(new JavaStreamResult(psiMethod));
        }
    }

    @Override
    String wrapLog(String msg) {
        return "[BatchUTLineHandler] " + msg;
    }
}
