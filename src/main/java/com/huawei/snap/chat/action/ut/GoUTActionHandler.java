/*
 * Runs the Go unit-test generation action. update enables it only when the Go plugin is on, the
 * event has a file that is not a directory, and the event's language is exactly "go". The three
 * entry points (clicked element, selected element, selected text) either find a Go function or
 * show the NO_VALID_GO_METHOD notice. A found function goes to sendMessageForGoMethod, which
 * checks its length, asks for a mock framework in a dialog, and sends a chat prompt. A null
 * argument to an @NotNull parameter is turned into an IllegalArgumentException by
 * $$$reportNull$$$0.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.code.spirit.language.GoLanguageSupport;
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
import com.huawei.utcore.common.ui.LLMBasedUTGenerationDialog;
import com.huawei.utcore.go.plugin.ui.GoLLMBasedUTGenerationDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 生成go单元测试
 */
public class GoUTActionHandler extends UTActionHandler {
    @Override
    public boolean update(@NotNull AnActionEvent e) {
        if (e == null) {
            $$$reportNull$$$0(0);
        }

        VirtualFile virtualFile = e.getDataContext().getData(CommonDataKeys.VIRTUAL_FILE);
        // The language comparison is case-sensitive, so "Go" or "GO" leaves the action disabled
        // even when the other checks pass.
        return canGoPatchUT(virtualFile, ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent e, @NotNull Project project, @NotNull PsiElement clickedPsiElement) {
        if (e == null) {
            $$$reportNull$$$0(1);
        }

        if (project == null) {
            $$$reportNull$$$0(2);
        }

        if (clickedPsiElement == null) {
            $$$reportNull$$$0(3);
        }

        // A clicked element never leads to test generation here: the user always gets the
        // no-valid-Go-method notice.
        NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.NO_VALID_GO_METHOD.getDescription(), null);
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        if (e == null) {
            $$$reportNull$$$0(4);
        }

        if (project == null) {
            $$$reportNull$$$0(5);
        }

        // The plugin check comes first, so GoLanguageSupport is never consulted while the Go
        // plugin is disabled.
        if (!CommonUtil.hasEnableGoPlugin()) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.NO_VALID_GO_METHOD.getDescription(), null);
            return;
        }

        // Only the grandparent of the selected element is tested as a Go method. psiElement must
        // be non-null and have both a parent and a grandparent, or this line throws a
        // NullPointerException.
        PsiElement parent = psiElement.getParent().getParent();
        if (GoLanguageSupport.isGoMethod(parent)) {
            sendMessageForGoMethod(e, project, parent);
        } else {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.NO_VALID_GO_METHOD.getDescription(), null);
        }
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        if (e == null) {
            $$$reportNull$$$0(6);
        }

        if (project == null) {
            $$$reportNull$$$0(7);
        }

        // The Go function is resolved from the event itself. An empty Optional shows the same
        // notice used by the other entry points.
        GoLanguageSupport.getValidGoMethod(e).ifPresentOrElse(
                goFunction -> sendMessageForGoMethod(e, project, goFunction),
                () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                        ChatActionAvailableEnum.NO_VALID_GO_METHOD.getDescription(), null)
        );
    }

    private boolean canGoPatchUT(VirtualFile virtualFile, String language) {
        return CommonUtil.hasEnableGoPlugin() && virtualFile != null && !virtualFile.isDirectory() && "go".equals(language);
    }

    private void sendMessageForGoMethod(@NotNull AnActionEvent e, @NotNull Project project, @NotNull PsiElement goFunction) {
        if (e == null) {
            $$$reportNull$$$0(8);
        }

        if (project == null) {
            $$$reportNull$$$0(9);
        }

        if (goFunction == null) {
            $$$reportNull$$$0(10);
        }

        // The length check runs before the dialog. An oversized function text gets a warning that
        // names MAX_UT_MESSAGE_LENGTH, and no dialog opens.
        if (ChatMessageUtil.isInValidTextLength(goFunction.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }

        LLMBasedUTGenerationDialog dialog = new GoLLMBasedUTGenerationDialog(goFunction);
        // If the dialog is cancelled (showAndGet returns false), nothing is sent.
        if (!dialog.showAndGet()) {
            return;
        }

        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project, false);
        String mockFramework = dialog.getMockFramework();
        // The mock framework chosen in the dialog goes into the base server message under
        // "mock_framework", so it travels with the prompt.
        serverMessage.put("mock_framework", mockFramework);
        // The prompt text comes from getElementTextDetail of the function; menuTaskEnum is
        // inherited from UTActionHandler.
        ChatBaseAction.sendPromptMessage(e, GutterMenuActionManager.getElementTextDetail(goFunction),
                menuTaskEnum, null, serverMessage);
    }

    private static void $$$reportNull$$$0(int index) {
        // The index picks the parameter name and the method together. For example, 5 gives
        // "project" in processForSelectedElement, and 0 falls to the defaults, "e" in update.
        String message = switch (index) {
            case 2, 5, 7, 9 -> "project";
            case 3 -> "clickedPsiElement";
            case 10 -> "goFunction";
            default -> "e";
        };
        String method = switch (index) {
            case 1, 2, 3 -> "processForClickedElement";
            case 4, 5 -> "processForSelectedElement";
            case 6, 7 -> "processForSelectedText";
            case 8, 9, 10 -> "sendMessageForGoMethod";
            default -> "update";
        };
        Object[] args = new Object[]{message, "com/huawei/snap/chat/action/ut/GoUTActionHandler", method};
        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(msg);
    }
}
