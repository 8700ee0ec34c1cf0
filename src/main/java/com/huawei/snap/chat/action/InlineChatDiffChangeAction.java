/*
 * Lets a keyboard shortcut trigger an inline diff button. The action id's formatted shortcut, with
 * spaces removed, is used to find the first button inlay showing that text. The matching button
 * then receives a synthetic left-button mouse event, so the keyboard runs the same click handler
 * as the mouse. update shows the action only while the chat is shown and presentation-rendered
 * inlays exist.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.inlays.InlayUtil;
import com.huawei.snap.chat.inline.diff.inlays.PresentationRenderer;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.OnClickPresentation;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.project.Project;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class InlineChatDiffChangeAction extends InlineChatBaseAction {
    /**
     * The shortcut of this action id is the text that identifies which inlay button to click.
     */
    private String actionId;

    public InlineChatDiffChangeAction(String titleKey, String actionId) {
        super(I18nBundle.message(titleKey));
        this.actionId = actionId;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {

        if (!shouldBeAvailable(e)) {
            e.getPresentation()
                .setEnabledAndVisible(false);
            return;
        }
        boolean inlineChatShown = InlineChatService.getInstance(getProject(e))
            .isInlineChatShown();
        final Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        // With no editor in the event, visibility is left unchanged.
        if (editor != null) {
            List<Inlay<?>> inlineInlays = InlayUtil.findInlays(editor, PresentationRenderer.class);
            e.getPresentation()
                .setVisible(inlineChatShown && !inlineInlays.isEmpty());
        }
    }

    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail myTextDetail, AnActionEvent e) {
        // Spaces are stripped before matching; for example, "Alt + A" becomes "Alt+A".
        String shortcut = ShortcutsUtil.getShortCutFormatted(actionId)
            .replaceAll(" ", "");
        Inlay<?> inlay = InlayUtil.firstButtonInlayWithText(editor, shortcut);
        // With no matching inlay, nothing is clicked.
        if (inlay == null) {
            return;
        }
        Optional<InlayPresentation> mayBeButton = InlayUtil.firstButtonWithText(inlay, shortcut);
        if (mayBeButton.isPresent()) {
            OnClickPresentation button = (OnClickPresentation)mayBeButton.get();
            // The event is placed one pixel inside the inlay bounds, and the button is told the
            // click landed at (1, 1).
            MouseEvent CLICK = new MouseEvent(editor.getComponent(), MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                Objects.requireNonNull(inlay.getBounds()).x + 1, inlay.getBounds().y + 1,
                1, false, MouseEvent.BUTTON1);
            button.mouseClicked(CLICK, new Point(1, 1));
        }
    }

}
