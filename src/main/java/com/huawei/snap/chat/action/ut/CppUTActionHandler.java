/*
 * Handles the unit-test action for C and C++ files, following the same three triggers as the other
 * language handlers. Without the C++ plugin, a click falls back to the superclass and the
 * selection paths send the raw selected text. With it, the element two levels above the clicked or
 * selected token (or the function found from the event) goes to sendMessageForCppMethod. That
 * method checks the text length, records the function, rewrites the branch coverage setting, and
 * then either batch-generates branch tests in harmony mode or sends a chat prompt.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: C/C++ unit test action handler
 */
public class CppUTActionHandler extends UTActionHandler {
    private static final Logger log = LoggerFactory.getLogger(CppUTActionHandler.class);

    @Override
    public boolean update(@NotNull AnActionEvent e) {
        final VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        String language = ChatAvaliableUtil.getLanguageByActionEvent(e);
        // The action is enabled only for an existing file that is not a directory and whose
        // language is "cpp" or "c". Unlike the ArkTS handler, it does no plugin-support check.
        return canCppPatchUT(virtualFile, language);
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent e, @NotNull Project project, @NotNull PsiElement clickedPsiElement) {
        if (!CommonUtil.hasEnableCppPlugin()) {
            // Without the C++ plugin, a click is handed to the superclass handling and none of the
            // logic below runs.
            super.processForClickedElement(e, project, clickedPsiElement);
            return;
        }
        // Only the grandparent of the clicked token is tested as a method, so clicks on deeper
        // tokens are reported as unsupported.
        PsiElement parent = clickedPsiElement.getParent().getParent();
        if (CppLanguageSupport.isCppMethod(parent)) {
            sendMessageForCppMethod(project, e, parent, isSupportBranch());
        } else {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("cpp.not.support.tip"), null);
        }
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        if (!CommonUtil.hasEnableCppPlugin()) {
            // Selection without the plugin skips method detection entirely and sends whatever text
            // is selected.
            sendMessageForUniversal(e, project);
            return;
        }
        PsiElement parent = psiElement.getParent().getParent();
        if (CppLanguageSupport.isCppMethod(parent)) {
            sendMessageForCppMethod(project, e, parent, isSupportBranch());
        } else {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("clion.cpp.select.valid.method.tip"), null);
        }
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        if (!CommonUtil.hasEnableCppPlugin()) {
            sendMessageForUniversal(e, project);
            return;
        }

        // Here the function is resolved from the event itself rather than from a PSI element.
        CppLanguageSupport.getValidCppFunction(e).ifPresentOrElse(
                (function) -> sendMessageForCppMethod(project, e, function, isSupportBranch()),
                () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("clion.cpp.select.valid.method.tip"),
                        null));
    }

    private boolean canCppPatchUT(VirtualFile virtualFile, String language) {
        return virtualFile != null && !virtualFile.isDirectory() &&
                ("cpp".equals(language) || "c".equals(language));
    }

    /**
     * This is the same rule as for ArkTS, keyed on the "cpp" extension. The result is written back
     * by sendMessageForCppMethod, so an installed extension leaves the stored setting at
     * "disabled".
     */
    private boolean isSupportBranch() {
        return "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())
                && !UTContextAnalyzerImpl.isInstalledExtension("cpp");
    }

    private void sendMessageForCppMethod(Project project, @NotNull AnActionEvent event, PsiElement psiElement, boolean framework) {
        String functionText = psiElement.getText();
        // The length is checked before any state changes, so rejected text leaves the recorded
        // function and the settings untouched.
        if (ChatMessageUtil.isInValidTextLength(functionText, ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("select.text.limit",
                    ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        UTPostProcessUtil.getInstance(project).setCppFunction(psiElement);
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(
                framework ? "enabled" : "disabled");
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters =
                CppLanguageSupport.getUTAllTaskParameter(psiElement, menuTaskEnum.isHarmony());
        // Branch batch generation needs both a non-empty list and harmony mode. In non-harmony
        // mode with three branch tasks and a non-empty map, a single prompt is sent instead.
        if (!allTaskParameters.getSecond().isEmpty() && menuTaskEnum.isHarmony()) {
            log.info("Start to generate method branch UT");
            CppUTGenerate.batchGenerate(project, psiElement, language, allTaskParameters.getSecond());
        } else if (!allTaskParameters.getFirst().isEmpty()) {
            log.info("Start to generate method UT");
            Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project, false);
            Map<String, Object> taskParameters = allTaskParameters.getFirst();
            // A test file path, when one is found, is added under "test_FilePath" directly into
            // the map taken from the pair.
            CppFileUtil.getTestFilePath(psiElement.getContainingFile()).ifPresent(
                    (filePath) -> taskParameters.put("test_FilePath", filePath));
            serverMessage.put("taskParameters", taskParameters);
            ChatBaseAction.sendPromptMessage(event, GutterMenuActionManager.getElementTextDetail(psiElement), menuTaskEnum,
                    null, serverMessage);
        } else {
            // Both parameter sets are empty, so nothing is generated or sent.
            log.warn("AllTaskParameters is empty");

        }
    }

    private void sendMessageForUniversal(@NotNull AnActionEvent e, @NotNull Project project) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        // With no selection detail, the method returns silently without notifying the user.
        if (textDetail == null) {
            return;
        }
        String completeText = textDetail.getCompleteText();
        if (ChatMessageUtil.isInValidTextLength(completeText, ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message("select.text.limit",
                    ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        // The agentId is overwritten after the base message is built, and it is the empty string
        // outside harmony mode.
        Map<String, Object> serverMessage = getServerMessage(project, completeText);
        serverMessage.put("agentId", menuTaskEnum.isHarmony() ? "YOUR_AGENT_ID" : "");
        ChatBaseAction.sendPromptMessage(e, textDetail, menuTaskEnum, null, serverMessage);
    }
}
