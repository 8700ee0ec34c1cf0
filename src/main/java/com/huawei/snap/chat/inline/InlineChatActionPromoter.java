/*
 * Decides which actions a shortcut triggers while a next-edit suggestion or the inline chat widget
 * is active. A visible next-edit suggestion wins outright. Otherwise, once CEF is initialised and
 * the inline chat is shown and focused, the page's last status picks the path. In input state, the
 * most frequent shortcut among the candidate actions decides whether the raw key goes to the
 * browser or the new-line and question actions run; in any other state only the accept and
 * diff-change actions are kept. Without a project an empty list is returned, and the remaining
 * cases use the platform default.
 */
package com.huawei.snap.chat.inline;

import com.huawei.snap.chat.action.InlineChatAcceptAction;
import com.huawei.snap.chat.action.InlineChatAddNewLineAction;
import com.huawei.snap.chat.action.InlineChatDiffChangeAction;
import com.huawei.snap.chat.action.InlineChatQuestionAction;
import com.huawei.snap.nes.NextEditAction;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.openapi.actionSystem.ActionPromoter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Shortcut;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cef.CefApp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Inline chat 快捷键事件的分发器
 */
public class InlineChatActionPromoter implements ActionPromoter {

    /**
     * Key codes that the page handles itself. A match sends the raw key event to the browser
     * instead of running an IDE action, but only when the key is pressed with no modifiers.
     */
    static List<Integer> REDIRECT_KEYS = Arrays.asList(
            // Editing keys
            KeyEvent.VK_BACK_SPACE,
            KeyEvent.VK_TAB,
            KeyEvent.VK_ESCAPE,
            KeyEvent.VK_DELETE,
            KeyEvent.VK_ENTER,
            // Arrows and navigation
            KeyEvent.VK_RIGHT,
            KeyEvent.VK_LEFT,
            KeyEvent.VK_DOWN,
            KeyEvent.VK_UP,
            KeyEvent.VK_PAGE_UP,
            KeyEvent.VK_PAGE_DOWN,
            KeyEvent.VK_HOME,
            KeyEvent.VK_END,
            // Keypad arrows
            KeyEvent.VK_KP_DOWN,
            KeyEvent.VK_KP_UP,
            KeyEvent.VK_KP_LEFT,
            KeyEvent.VK_KP_RIGHT,
            // System keys
            KeyEvent.VK_WINDOWS,
            KeyEvent.VK_CONTEXT_MENU,
            // Command keys
            KeyEvent.VK_CUT,
            KeyEvent.VK_COPY,
            KeyEvent.VK_PASTE,
            KeyEvent.VK_UNDO,
            KeyEvent.VK_AGAIN,
            KeyEvent.VK_FIND,
            KeyEvent.VK_PROPS,
            KeyEvent.VK_STOP,
            KeyEvent.VK_COMPOSE,
            KeyEvent.VK_ALT_GRAPH,
            KeyEvent.VK_BEGIN);

    /**
     * actionPromoter
     *
     * @param list 列表
     * @param dataContext dataContext
     * @return List
     */
    @Override
    public @Nullable List<AnAction> promote(@NotNull List<? extends AnAction> list, @NotNull DataContext dataContext) {
        // Without a project there is no service to consult, so no action is promoted.
        Project project = dataContext.getData(PlatformDataKeys.PROJECT);
        if (project == null) {
            return Collections.emptyList();
        }
        List<AnAction> result = new ArrayList<>();
        NextEditAction nextEditAction = (NextEditAction) ContainerUtil.find(list, NextEditAction.class::isInstance);

        Editor editor = dataContext.getData(PlatformDataKeys.EDITOR);
        // When a next-edit suggestion is rendered in this editor, only the next-edit action is
        // returned, ahead of any inline chat handling.
        if (editor != null && nextEditAction != null
                && NextEditComponentManager.getInstance(project).isRenderVisible(editor)) {
            result.add(nextEditAction);
            return result;
        }

        // The inline chat service and its browser are consulted only after CEF is initialised;
        // before that the default promotion applies.
        if (CefApp.getState() != CefApp.CefAppState.INITIALIZED) {
            return ActionPromoter.super.promote(list, dataContext);
        }
        InlineChatService service = InlineChatService.getInstance(project);
        // Both conditions must hold, so a widget that is shown but not focused leaves the shortcut
        // to the default promotion.
        if (!service.isInlineChatShown() || !service.isInlineChatFocused()) {
            return ActionPromoter.super.promote(list, dataContext);
        }

        // Any status other than input is treated as a result waiting to be accepted or rejected.
        if (service.getLastWebStatus().equals("input")) {
            if (list.isEmpty()) {
                return ActionPromoter.super.promote(list, dataContext);
            }
            // 获取频次最高的快捷键
            List<Shortcut> shortcuts = list.stream()
                    .flatMap(anAction -> Stream.of(anAction.getShortcutSet().getShortcuts()))
                    .collect(Collectors.toList());
            // Maps each occurrence count to the first shortcut seen with that count. For shortcuts
            // Enter, Esc, Enter this gives 2 to Enter and 1 to Esc; the merge function keeps the
            // earlier shortcut when counts tie.
            Map<Integer, Shortcut> frequencyOfShortcut = shortcuts
                    .stream()
                    .flatMap(s -> Map.of(Collections.frequency(shortcuts, s), s)
                            .entrySet()
                            .stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e, r) -> e));
            // The highest count selects the shortcut shared by the most candidate actions, which
            // is Enter in the example above.
            Integer shortcutDupCount = frequencyOfShortcut.keySet()
                    .stream()
                    .max(Integer::compareTo)
                    .get();
            Shortcut maxFrequencyShortcut = frequencyOfShortcut.get(shortcutDupCount);
            // 属于REDIRECT_KEYS且无修饰符的按键，转发到webview处理
            if (maxFrequencyShortcut.isKeyboard()) {
                KeyboardShortcut keyboardShortcut = (KeyboardShortcut) maxFrequencyShortcut;
                // Only the first keystroke is checked, so a two-stroke shortcut is judged by its
                // opening key.
                int keyCode = keyboardShortcut.getFirstKeyStroke().getKeyCode();
                if (REDIRECT_KEYS.contains(keyCode)
                        && keyboardShortcut.getFirstKeyStroke().getModifiers() == 0) {
                    // 将按键事件直接转发到webview，让其处理
                    result.add(new AnAction() {
                        @Override
                        public void actionPerformed(@NotNull AnActionEvent e) {
                            // The cast relies on this action being promoted only for a keyboard
                            // shortcut.
                            InputEvent inputEvent = e.getInputEvent();
                            InlineChatService.getInstance(project).getPanel()
                                    .getCefBrowser()
                                    .sendKeyEvent(((KeyEvent) inputEvent));
                        }
                    });
                } else {
                    // Keys outside the list, or keys pressed with modifiers, keep only the
                    // new-line and question actions, in that order; if neither is a candidate an
                    // empty list is returned.
                    InlineChatAddNewLineAction lineAction = (InlineChatAddNewLineAction) ContainerUtil.find(list, InlineChatAddNewLineAction.class::isInstance);
                    if (lineAction != null) {
                        result.add(lineAction);
                    }

                    InlineChatQuestionAction questionAction = (InlineChatQuestionAction) ContainerUtil.find(list, InlineChatQuestionAction.class::isInstance);
                    if (questionAction != null) {
                        result.add(questionAction);
                    }
                }
                return result;
            }
        } else {
            // 接受，或者拒绝
            InlineChatAcceptAction acceptAction = (InlineChatAcceptAction) ContainerUtil.find(list, InlineChatAcceptAction.class::isInstance);
            // Each action is kept only if it is among the candidates, so an empty list is returned
            // when neither is present.
            if (acceptAction != null) {
                result.add(acceptAction);
            }
            InlineChatDiffChangeAction diffChangeAction = (InlineChatDiffChangeAction) ContainerUtil.find(list, InlineChatDiffChangeAction.class::isInstance);
            if (diffChangeAction != null) {
                result.add(diffChangeAction);
            }
            return result;
        }
        // Reached in input state when the most frequent shortcut is not a keyboard shortcut.
        return ActionPromoter.super.promote(list, dataContext);
    }
}
