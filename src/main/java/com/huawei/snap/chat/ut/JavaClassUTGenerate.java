/*
 * Starts unit-test generation for a Java class or method by one of two routes. saBasedJavaClassUT
 * hands the class to CodeGenerationEntry.generateAndOpen. On success, it posts the question and
 * generated test to the chat panel, caches the test code as a temp file and records dotting
 * events, all under one random answer id. llmBasedJavaClassUT and methodBranchUT instead collect
 * per-method context maps and stamp each with the class's test file path. They wrap them in a
 * QuestionBodyData holding a map from each context back to its PsiMethod, truncate it and pass it
 * to BatchUtManager.generateBatchUt. Both batch routes stop with only a log line when no test file
 * is found or no context remains.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTSuccess;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaClassUTGenerate {
    private static final Logger log = LoggerFactory.getLogger(JavaClassUTGenerate.class);

    public static void saBasedJavaClassUT(@NotNull Project project, @NotNull String text, PsiClass psiClass ) {
        // A 32-character hex id, the UUID with its dashes removed; the same value ties together
        // the chat message, the cached temp file and both dotting calls.
        String answerId = UUID.randomUUID().toString().replaceAll("-", "");

        Consumer<UTSuccess> onSuccess = (UTSuccess utSuccess) -> {
            // The chat, file and dotting work is queued with invokeLater to run on the
            // application's event thread rather than on the callback's thread.
            ApplicationManager.getApplication().invokeLater(() -> {
                // send question and answer to chat agent
                ChatMessage utMessage = new ChatMessage();
                utMessage.setType(ChatMessagePostType.SHOW_UT_QUESTION_AND_ANSWER.getType());
                // Question and answer are both wrapped as java fenced code blocks for the chat
                // view.
                utMessage.setQuestion("```java\n" + text + "\n```");
                utMessage.setValue("```java\n" + utSuccess.getTestCode() + "\n```");
                utMessage.setMenuTask(MenuTaskEnum.UT_QA_SHOW.getType());
                utMessage.setHideAnswerBtn(true);
                utMessage.setAnswerId(answerId);
                utMessage.setIfShow(false);
                // psiClass carries no NotNull contract here; without it, or without a resolvable
                // test file, the message carries no test file path.
                if (psiClass != null) {
                    Optional<File> test = FileUtil.getTestFile(psiClass);
                    test.ifPresent((file) -> { utMessage.setUtTestFilePath(String.valueOf(file)); });
                }
                // send directly when the chat is done, otherwise only store the message
                if (ChatMessageManager.getInstance(project).isDone()) {
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(utMessage), false,false);
                } else {
                    ChatMessageManager.getInstance(project).setMessages(JSON.toJSONString(utMessage), null);
                }

                // save temp code to cache
                FileUtils.saveTempUtFile(project, answerId, utSuccess.getTestFile().getPath(), utSuccess.getTestCode());

                // send UT result to dotting
                RequestInfo requestInfo = RequestInfo.builder()
                        .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                        .requestId(answerId)
                        .requestType(RequestType.QA.name())
                        .trigger(TriggerType.COMMENT_SLASH.name())
                        .requestStatus(RequestStatusType.SUCCESS.getValue())
                        .cardType(MenuTaskEnum.CLASS_UT.getType())
                        .inputContent(text)
                        .inputLines(DottingUtil.getContentLine(text))
                        .modelOutput(utSuccess.getTestCode())
                        .originModelOutput(utSuccess.getTestCode())
                        .outputLines(DottingUtil.getContentLine(utSuccess.getTestCode())).build();
                // Line counts for input and output come from DottingUtil.getContentLine on the
                // selected text and on the generated test code.
                DottingService.getInstance(project).dotRequest(requestInfo, true, false);

                // batch ut dotting to ChatAgent
                BatchUTDottingUtil.BatchUtDottingToAgent(project, answerId);
            });
        };
        // Generation failures reported through this callback are only logged; the user is not
        // notified, unlike an exception thrown from generateAndOpen below.
        Consumer<UTFailure> onError = (UTFailure utFailure) -> {
            log.error("Create UT of class failed: " + utFailure.getException().getMessage());
        };
        // Exceptions thrown directly by generateAndOpen are logged, and the user gets an
        // informational notification.
        try {
            CodeGenerationEntry.generateAndOpen(psiClass, onSuccess, onError);
        } catch (Exception exception) {
            log.error("Error when create UT for Java class: " + exception.getMessage());
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("ut.generate.notify.ensure.code.correct"), null);
        }
    }

    public static void llmBasedJavaClassUT(@NotNull Project project, @NotNull PsiClass psiClass) {
        Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>> pair = getBatchTaskParameters(psiClass);
        // Empty when the class has no test file location or no method contexts were parsed;
        // nothing is sent then.
        if (pair.getLeft().isEmpty()) {
            log.info("[Batch Generate] context is empty");
            return;
        }
        QuestionBodyData body = getBatchUtQuestionBodyData(pair.getLeft(), pair.getRight(), psiClass);
        // Truncation runs on the fully built body, after the confidential flag and the
        // parameter-to-method map are set.
        TruncateUtil.truncate(body, project);
        BatchUtManager.getInstance(project).generateBatchUt(body);
    }

    /**
     * Shared by both batch routes and accepts a parameter list of any size; psiElement is used
     * only to find the project and file path for the confidential check.
     */
    @NotNull
    private static QuestionBodyData getBatchUtQuestionBodyData(List<Map<String, Object>> batchTaskParameters, Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod, PsiElement psiElement) {
        QuestionBodyData body = new QuestionBodyData();
        body.setAttempt(1);
        body.setQuestion("");
        body.setTask(MenuTaskEnum.UT.getType());
        body.setBatchTaskParameters(batchTaskParameters);
        body.setTaskParameterToPsiMethod(contextMapToPsiMethod);
        body.setUserId(LoginService.getInstance().getId());
        body.setClient("IDE");
        body.setMasterBody(new HashMap<>());
        body.setTaskParameters(new HashMap<>());

        body.setConfidential(ChatMessageUtil.kiaRepoCheck(
                psiElement.getProject(), psiElement.getContainingFile().getVirtualFile().getCanonicalPath()));
        return body;
    }

    private static Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>> getBatchTaskParameters(@NotNull PsiClass psiClass) {
        log.info("[Batch Generate] Start to extract context");
        List<Map<String, Object>> contextMapList = new ArrayList<>();
        Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod = new HashMap<>();

        // The test file is resolved once per class, and the same File is stamped into every
        // method's context.
        Optional<File> fileOptional = FileUtil.getTestFile(psiClass);
        if (fileOptional.isEmpty()) {
            log.info("[Batch Generate][GetBatchTaskParameters] Fail to get TestFile");
            return Pair.of(contextMapList, contextMapToPsiMethod);
        }

        log.info("[Batch Generate] Start to extract context for class '{}'", psiClass.getName());
        Map<PsiMethod, Map<String, Object>> methodContextMap = PreProcessUtil.parseClassTaskParameters(psiClass);
        log.info("[Batch Generate] Finish to extract context for class '{}'", psiClass.getName());

        // Each map gets its test path before it is used as a key, because HashMap keys hash by
        // content. Changing a map after insertion would hide it from lookups, and two methods with
        // equal contexts would share one key.
        methodContextMap.keySet().forEach((psiMethod) -> {
            Map<String, Object> contextMap = methodContextMap.get(psiMethod);
            setMethodUTParameter(contextMap, fileOptional.get());
            contextMapList.add(contextMap);
            contextMapToPsiMethod.put(contextMap, psiMethod);
        });
        return Pair.of(contextMapList, contextMapToPsiMethod);
    }

    /**
     * Stores the File object itself, not a path string, under test_FilePath.
     */
    private static void setMethodUTParameter(Map<String, Object> contextMap, File testFile) {
        // add test file path
        contextMap.put("test_FilePath", testFile);
    }

    /**
     * Sends contexts the caller already prepared for one method through the same batch route;
     * every context is mapped to that single method.
     */
    public static void methodBranchUT(@NotNull Project project, @NotNull PsiMethod psiMethod, @NotNull List<Map<String, Object>> batchTaskParameters) {
        Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>> pair = getBatchTaskParameters(psiMethod, batchTaskParameters);
        if (pair.getLeft().isEmpty()) {
            log.info("[Batch Generate] context is empty");
            return;
        }

        QuestionBodyData body = getBatchUtQuestionBodyData(pair.getLeft(), pair.getRight(), psiMethod);
        TruncateUtil.truncate(body, project);
        BatchUtManager.getInstance(project).generateBatchUt(body);
    }

    private static Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>> getBatchTaskParameters(@NotNull PsiMethod psiMethod, @NotNull List<Map<String, Object>> batchTaskParameters) {
        Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod = new HashMap<>();
        // The test file is looked up for the class that ChatAvaliableUtil resolves from the
        // method.
        PsiClass psiClass = ChatAvaliableUtil.getClickPsiClass(psiMethod);
        Optional<File> fileOptional = FileUtil.getTestFile(psiClass);
        if (fileOptional.isEmpty()) {
            log.info("[Batch Generate][GetBatchTaskParameters] Fail to get TestFile");
            // Returns a new empty list here, so the caller's list is left untouched when no test
            // file exists.
            return Pair.of(new ArrayList<>(), contextMapToPsiMethod);
        }

        // Otherwise the caller's maps are modified in place, and the caller's own list object is
        // returned as the result.
        batchTaskParameters.forEach((taskParameters) -> {
            setMethodUTParameter(taskParameters, fileOptional.get());
            contextMapToPsiMethod.put(taskParameters, psiMethod);
        });
        return Pair.of(batchTaskParameters, contextMapToPsiMethod);
    }

}
