/*
 * Runs an explicitly invoked code-completion request at the caret of the current editor. update
 * shows the action only for an open, trusted project. actionPerformed passes a series of guards:
 * the code-prompt setting, editor availability, the consent check and an open inline chat. It then
 * picks a language-specific trigger-point detector from the file's lowercased language display
 * name. A found trigger point goes to processBigModel, which subclasses override to choose the
 * completion mode or to regenerate.
 */
package com.huawei.snap.code.action;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.code.spirit.language.JavaLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.SDKCompletionManager;
import com.huawei.snap.code.language.DefaultLanguageSupport;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.dotting.DottingService;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code Generation Trigger Point
 */
public class ProactivelyTriggerCode extends MyAnAction implements DumbAware, CodePromptAction {

    /**
     * Used only by the catch block of actionPerformed.
     */
    private static final Logger log = LoggerFactory.getLogger(ProactivelyTriggerCode.class);

    /**
     * The no-argument constructor uses this action's own localized label; subclasses pass theirs
     * through the String constructor below.
     */
    ProactivelyTriggerCode() {
        super(I18nBundle.message("codespirit.proactivelyTrigger.action.text"));
    }

    ProactivelyTriggerCode(String codespiritProactivelyTrigger) {
        super(codespiritProactivelyTrigger);
    }

    /**
     * Runs on every presentation refresh: hides the action for no project or an untrusted one,
     * otherwise shows and enables it.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        Project project = e.getProject();
        if (project == null || !TrustedProjects.isTrusted(project)) {
            presentation.setEnabledAndVisible(false);
            return;
        }

        presentation.setEnabledAndVisible(true);

        // 刷新编辑器组件
        if (e.getInputEvent() != null) {
            Editor editor = e.getData(CommonDataKeys.EDITOR);
            if (editor != null) {
                // Repaints the editor's enclosing component only when the refresh came from an
                // input event, not on background refreshes.
                editor.getContentComponent().getParent().repaint();
            }
        }
    }

    /**
     * Every exception raised below is caught and logged, so a failure in any guard or detector
     * never reaches the platform.
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        try {
            // 判断功能开关是否打开
            PropertiesComponent properties = PropertiesComponent.getInstance();
            String value = properties.getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt");
            // Only an explicit disable value stops the request; an unset property (null) counts as
            // enabled because equals is called on the constant.
            if (CommonSwitchEnum.disable.value.equals(value)) {
                NotificationUtil.warn(event.getProject(), PluginInfoUtils.getPluginName(),
                    I18nBundle.message("code.generation.tip.enable"), null);
                return;
            }

            // 获取当前编辑器
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            // No editor, or an editor the prompt manager rejects, ends the action silently without
            // a notification.
            if (editor == null || !CodePromptEditorManager.getInstance().isAvailable(editor)) {
                return;
            }

            // 获取当前project
            Project project = editor.getProject();
            if (project == null) {
                return;
            }

            // When the pre-question check fails the user is warned and the chat tool window is
            // opened so the required agreement can be given there.
            if (!ChatMessageService.getInstance().checkBeforeAddQuestion(project)) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("duty.agree.required"), null);
                ChatMessageUtil.showChatToolWindow(project);
                return;
            }

            // inline chat panel 存在时，按下代码续写快捷键不生效
            if (InlineChatService.getInstance(project).isInlineChatShown()) {
                return;
            }

            // Offset of the character just before the caret; both offsets get the same value for a
            // manual trigger, e.g. caret at 10 gives 9 for each, and a caret at 0 gives -1.
            int newLineOffset = editor.getCaretModel().getOffset() - 1;
            int preLineEndOffset = newLineOffset;

            // 获取当前PsiFile
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile == null) {
                return;
            }

            // 开始时间
            DottingService.getInstance(editor.getProject()).setPreprocessStartTime(System.currentTimeMillis());

            // Marks the request as user-initiated; the same flag goes to the detector and to
            // processBigModel.
            boolean proactivelyTrigger = true;

            // 主动触发时不检查缓存
            SDKCompletionManager.getInstance().setCheck(false);

            // 获取语言类型
            String language = findLanguage(psiFile);
            Optional<TriggerPoint> optTriggerPoint = Optional.empty();

            LookupManager lookupManager = LookupManager.getInstance(project);
            // Closes any open completion popup before the inline suggestion is requested.
            lookupManager.hideActiveLookup();
            // Always enable here, because the setting was already checked at the top of the
            // method.
            String functionSwitch = CommonSwitchEnum.enable.value;

            // Branch order matters: a language whose plugin is disabled falls through to the final
            // default branch. For "c/c++" the OHOS branch is tested first and wins over the C++
            // plugin branch when both apply. Go uses the default support, but only when the Go
            // plugin is enabled.
            if (language.equals("python") && CommonUtil.hasEnablePythonPlugin()) {
                optTriggerPoint = PythonLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("java") && CommonUtil.hasEnableJavaPlugin()) {
                optTriggerPoint = JavaLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("go") && CommonUtil.hasEnableGoPlugin()) {
                optTriggerPoint = DefaultLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && PluginInfoUtils.supportOhos()) {
                optTriggerPoint = CodeGenerationUtil.getOhCppTriggerPoint(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            } else if (language.equals("c/c++") && CommonUtil.hasEnableCppPlugin()) {
                optTriggerPoint = CppLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            } else if ((PluginInfoUtils.supportCodeGenie() || PluginInfoUtils.supportArkTS())
                && (language.equals("arkts") || language.equals("typescript")
                || language.equals("javascript"))) {
                // TypeScript and JavaScript reach this detector only when CodeGenie or ArkTS
                // support is on; otherwise they use the default support.
                optTriggerPoint = CodeGenerationUtil.getArkTSTriggerPoint(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            } else {
                // 剩余语言支持，默认处理
                optTriggerPoint = DefaultLanguageSupport.getInstance().canTrigger(editor, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, functionSwitch);
            }

            // An empty result, meaning no trigger point at this position, leaves the editor
            // untouched.
            optTriggerPoint.ifPresent(tp -> this.processBigModel(editor, tp, proactivelyTrigger));
        } catch (Exception ep) {
            log.error(ep.getMessage());
        }
    }

    /**
     * Hands the trigger point to the editor manager in multi-line mode; the ByLine and
     * Regeneration subclasses override this to change the mode or reuse a previous request.
     */
    public void processBigModel(Editor editor, TriggerPoint tp, boolean proactivelyTrigger) {
        boolean completionFoucs = false;
        boolean whetherAccept = false;
        CodePromptEditorManager.getInstance().editorModified(editor, tp, false,
            completionFoucs, proactivelyTrigger, whetherAccept, CodeModeEnum.MULTI_LINES.getType());
    }

    /**
     * 判定语言
     */
    private static String findLanguage(PsiFile psiFile) {
        // Lowercases with Locale.ROOT so the comparisons above do not depend on the default
        // locale; for example "Python" becomes "python" and "C/C++" becomes "c/c++".
        return psiFile.getLanguage().getDisplayName().toLowerCase(Locale.ROOT);
    }
}
