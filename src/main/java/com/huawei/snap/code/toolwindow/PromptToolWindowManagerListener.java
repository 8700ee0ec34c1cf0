package com.huawei.snap.code.toolwindow;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;

import org.jetbrains.annotations.NotNull;

/**
 * Listens to the tool window of ToolWindowManager
 */
public class PromptToolWindowManagerListener implements ToolWindowManagerListener {
    /**
     * Fields are package-private and mutable; window is resolved lazily on the first state change.
     */
    Project project;
    ToolWindow window;
    /**
     * Starts false, so the first change to a visible window counts as a transition and focuses the
     * input.
     */
    boolean lastVisible;

    public PromptToolWindowManagerListener(Project project) {
        this.project = project;
    }

    @Override
    public void stateChanged(@NotNull ToolWindowManager toolWindowManager) {
        // load the tool window of toolWindowManager
        if (window == null) {
            // The tool window may not be registered yet; a null result is retried on the next
            // state change.
            window = toolWindowManager.getToolWindow("huawei.codespiritToolWindow");
        }
        // detect the change of tool window visibility
        boolean isVisible = window != null && window.isVisible();
        // Fires only on a visibility change, not on every manager event, so focus is not stolen
        // repeatedly.
        if (isVisible == lastVisible) {
            return;
        }
        lastVisible = isVisible;
        // focus on the input box
        // if the tool window is visible.
        if (isVisible) {
            ChatMessageManager.getInstance(project).focusChatInputBox();
        }

    }
}
