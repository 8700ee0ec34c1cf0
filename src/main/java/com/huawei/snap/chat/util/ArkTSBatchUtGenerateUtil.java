/*
 * Builds a batch unit-test generation request for one ArkTS function and hands it to the project's
 * BatchUtManager. batchGenerate refuses to start while another batch is running. Otherwise it
 * fills a QuestionBodyData with fixed task, model and agent values plus the caller's parameters,
 * truncates it, then submits it.
 */
package com.huawei.snap.chat.util;

import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.ut.BatchUtManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTSBatchUtGenerateUtil {
    private static final Logger log = LoggerFactory.getLogger(ArkTSBatchUtGenerateUtil.class);

    public static void batchGenerate(@NotNull Project project,
                                     @NotNull PsiElement psiElement,
                                     @NotNull String language,
                                     @NotNull List<Map<String, Object>> batchTaskParameters) {

        BatchUtManager batchUtManager = BatchUtManager.getInstance(project);
        // Only one batch per project at a time; a running task gets a warning and nothing is
        // submitted.
        if (batchUtManager.isTaskRunning()) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("has.branch.task.run"), null);
            return;
        }
        QuestionBodyData body = getBatchUtQuestionBodyData(language, psiElement, batchTaskParameters);
        // Truncation runs on the fully built body, right before submission, so the limits see the
        // final question text.
        TruncateUtil.truncate(body, project);
        batchUtManager.generateBatchUt(body);
    }

    @NotNull
    private static QuestionBodyData getBatchUtQuestionBodyData(@NotNull String language,
                                                               @NotNull PsiElement psiElement,
                                                               @NotNull List<Map<String, Object>> batchTaskParameters) {
        QuestionBodyData body = new QuestionBodyData();
        // Fixed values: first attempt, the Harmony UT task, the "IDE" case value and empty master
        // and task parameter maps.
        body.setAttempt(1);
        body.setTask(MenuTaskEnum.UT_HARMONY.getType());
        body.setBatchTaskParameters(batchTaskParameters);
        body.setUserId(LoginService.getInstance().getUserName());
        body.setKcase("IDE");
        body.setModelId("SOPHON_V12");
        body.setMasterBody(new HashMap<>());
        body.setTaskParameters(new HashMap<>());
        // The same agent id ActionUtil.selectActionId checks when remapping UT generation.
        body.setAgentId("d99be661161f47369096126f5077e22e");
        body.setLanguage(language);
        // The caller must pass a JavaScriptFunction, or this cast throws ClassCastException.
        JavaScriptFunction javaScriptFunction = (JavaScriptFunction) psiElement;
        // The parent's text is sent when the function has a parent, giving the model surrounding
        // code; otherwise just the function text.
        body.setQuestion(javaScriptFunction.getParent() != null ? javaScriptFunction.getParent().getText() :
                javaScriptFunction.getText());
        // Branch instructions come only from the first parameter map and are assumed to map
        // strings to strings; an empty list or missing key leaves them unset.
        if (!batchTaskParameters.isEmpty() && batchTaskParameters.get(0).get("source_method_branch_instructs") != null) {
            body.setSourceMethodBranchInstructs((Map<String, String>) batchTaskParameters.get(0).get("source_method_branch_instructs"));
        }
        return body;
    }

}
