/*
 * Handles a unit-test menu action in an IntelliJ plugin by deciding whether the action is shown,
 * then routing a click, a selection or a webview request either to an info notification or to a
 * chat prompt sent through ChatBaseAction. Selected editor text is checked against
 * ConstantUtil.MAX_UT_MESSAGE_LENGTH and then wrapped in a server message whose taskParameters
 * carry the same text under both "code" and "test_code". The public menuTaskEnum field is shared
 * state that must be assigned, directly or through setMenuTaskEnum, before prompts are sent, since
 * both prompt paths pass it along. The protected selection hooks let subclasses change how a
 * selection is handled.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class UTActionHandler {
    /**
     * Task kind handed to each sendPromptMessage call; it stays null until assigned.
     */
    public MenuTaskEnum menuTaskEnum;

    /**
     * The action is enabled only for a non-directory file in the event's data context, so a
     * missing file gives false.
     */
    public boolean update(@NotNull AnActionEvent e) {
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        return canOthersPatchUT(virtualFile);
    }

    /**
     * Returns true without inspecting the event or project.
     */
    public boolean checkAvailability(@NotNull AnActionEvent e, @NotNull Project project) {
        return true;
    }

    /**
     * A click that resolves to no PSI element shows an unsupported-file notice and stops;
     * otherwise the element goes to processForClickedElement.
     */
    public void processForClick(@NotNull AnActionEvent e, @NotNull Project project) {
        Optional<PsiElement> clickedPsiElementOptional = ChatAvaliableUtil.getClickPsiElement(e);
        if (clickedPsiElementOptional.isEmpty()) {
            NotificationUtil.info(
                    project,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.availability.unsupported.file.click"),
                    null);
            return;
        }
        processForClickedElement(e, project, clickedPsiElementOptional.get());
    }

    /**
     * Default click handling only shows the NOT_EMPTY_TEXT description as an info notice and sends
     * nothing to chat.
     */
    public void processForClickedElement(
            @NotNull AnActionEvent e, @NotNull Project project, @NotNull PsiElement clickedPsiElement) {
        NotificationUtil.info(
                project,
                PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.NOT_EMPTY_TEXT.getDescription(),
                null
        );
    }

    public void processForSelected(@NotNull AnActionEvent e, @NotNull Project project) {
        Optional<ArrayList<PsiElement>> psiElementsOptional = ChatAvaliableUtil.getSelectedPsiElement(e);
        if (psiElementsOptional.isEmpty()) {
            NotificationUtil.info(
                    project,
                    PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.NO_VALID_METHOD.getDescription(),
                    null
            );
            return;
        }

        // expected to hold the elements at the selection start and end
        ArrayList<PsiElement> psiElements = psiElementsOptional.get();
        // A list of any size other than two ends silently, with no notification.
        if (psiElements.size() != 2) {
            return;
        }

        PsiElement startPsiElement = psiElements.get(0);
        PsiElement endPsiElement = psiElements.get(1);
        // Reference equality means both ends of the selection fall in the same PSI element; both
        // branches currently send the selected editor text.
        if (startPsiElement == endPsiElement) {
            processForSelectedElement(e, project, startPsiElement);
        } else {
            processForSelectedText(e, project);
        }
    }

    protected void processForSelectedElement(
            @NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        sendMessageForOtherMethod(e, project);
    }

    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        sendMessageForOtherMethod(e, project);
    }

    /**
     * Sends a prompt with no text detail and only the base server message, without taskParameters.
     */
    public void processForWebview(@NotNull AnActionEvent e, @NotNull Project project) {
        ChatBaseAction.sendPromptMessage(
                e,
                null,
                menuTaskEnum,
                null,
                ChatBaseAction.getServerMessage(project, false)
        );
    }

    /**
     * Directory requests do nothing in this handler.
     */
    public void processForDir(
            @NotNull AnActionEvent e, @NotNull Project project, @NotNull VirtualFile virtualFile) {
    }

    private boolean canOthersPatchUT(VirtualFile virtualFile) {
        return null != virtualFile && !virtualFile.isDirectory();
    }

    private void sendMessageForOtherMethod(@NotNull AnActionEvent e, @NotNull Project project) {
        // Reads the project's currently selected text editor rather than an editor taken from the
        // event; a null text detail stops without notice.
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        if (textDetail == null) {
            return;
        }
        sendMessageForOtherMethod(e, project, textDetail);
    }

    private void sendMessageForOtherMethod(
            @NotNull AnActionEvent e, @NotNull Project project, TextDetail textDetail) {
        // Text over the limit raises a warning that names the limit, and no prompt is sent.
        if (ChatMessageUtil.isInValidTextLength(
                textDetail.getCompleteText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(
                    project,
                    PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH),
                    null);
            return;
        }

        ChatBaseAction.sendPromptMessage(
                e,
                textDetail,
                menuTaskEnum,
                null,
                getServerMessage(project, textDetail.getCompleteText())
        );
    }

    public static Map<String, Object> getServerMessage(@NotNull Project project, String code) {
        Map<String, Object> message = ChatBaseAction.getServerMessage(project, false);

        // Double-brace initialisation builds an anonymous HashMap subclass; for example code "int
        // a;" yields code="int a;" and test_code="int a;".
        message.put("taskParameters", new HashMap<Object, Object>() {
            {
                put("code", code);
                put("test_code", code);
            }
        });
        return message;
    }

    /**
     * Sets the task kind used by later prompt calls.
     */
    public void setMenuTaskEnum(MenuTaskEnum menuTaskEnum) {
        this.menuTaskEnum = menuTaskEnum;
    }
}
