/*
 * Handles the Python unit-test generation action; only a text selection that resolves to a
 * complete function can produce a request. Clicks and element selections always answer with a
 * notice asking the user to select the full function. A resolved function is length-checked, and
 * its context is added to a server message built by ChatBaseAction. The prompt is sent only when
 * that context step supplied "taskParameters".
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.python.psi.PyFunction;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * python ut 生成代码行为处理类
 *
 */
public class PythonUTActionHandler extends UTActionHandler {
    @Override
    public boolean update(@NotNull AnActionEvent e) {
        VirtualFile virtualFile = (VirtualFile) CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        return canPythonPatchUT(virtualFile, ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent e, @NotNull Project project,
        @NotNull PsiElement clickedPsiElement) {
        // Clicks are never processed here; the user is asked to select the whole function instead.
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
            ChatActionAvailableEnum.SELECT_FULL_PYTHON_FUNCTION.getDescription(), null);
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
            ChatActionAvailableEnum.SELECT_FULL_PYTHON_FUNCTION.getDescription(), null);
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        // A selection that does not resolve to a full PyFunction gets the same
        // select-the-whole-function notice that clicks get.
        ChatAvaliableUtil.getValidPythonMethod(e)
            .ifPresentOrElse(wrap -> sendMessageForPythonMethod(e, project, wrap),
                () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.SELECT_FULL_PYTHON_FUNCTION.getDescription(), null));
    }

    /**
     * Requires the Python plugin, a file that is present and not a directory, and the language
     * exactly "python". The null check comes before isDirectory, so an event without a file yields
     * false instead of failing.
     */
    private boolean canPythonPatchUT(VirtualFile virtualFile, String language) {
        // 判断python环境
        return CommonUtil.hasEnablePythonPlugin()
            && virtualFile != null
            && !virtualFile.isDirectory()
            && "python".equals(language);
    }

    private void sendMessageForPythonMethod(@NotNull AnActionEvent e, @NotNull Project project,
        @NotNull PyFunction pyFunction) {
        // 校验最大字数
        if (ChatMessageUtil.isInValidTextLength(pyFunction.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            // A function longer than MAX_UT_MESSAGE_LENGTH is rejected with a warning before the
            // server message is built.
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project, false);
        // The context is gathered from the project and the given function, which is also used
        // for the prompt text.
        ChatAvaliableUtil.setPythonMethodContext(serverMessage, project, pyFunction);
        // If context gathering did not add "taskParameters", the action ends quietly, with neither
        // a notice nor a prompt.
        if (!serverMessage.containsKey("taskParameters")) {
            return;
        }
        ChatBaseAction.sendPromptMessage(e,
            GutterMenuActionManager.getElementTextDetail(pyFunction),
            menuTaskEnum, null, serverMessage);
    }
}
