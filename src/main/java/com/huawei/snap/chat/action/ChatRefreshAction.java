/*
 * Toolbar action that refreshes the chat tool window through ToolWindowUtils, ignoring clicks that
 * come less than two seconds after the previous click.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRefreshAction extends MyAnAction {

    private static final Logger log = LoggerFactory.getLogger(ChatRefreshAction.class);

    private final ToolWindow toolWindow;
    private static final long REFRESH_DEBOUNCE_MS = 2000L;
    /**
     * Starts at 0, so the first click always passes. Each action instance keeps its own time.
     */
    private final AtomicLong lastClickTime = new AtomicLong(0);

    public ChatRefreshAction(ToolWindow toolWindow) {
        super(I18nBundle.message("toolwindow.refresh.button"), "", AllIcons.Actions.Refresh);
        this.toolWindow = toolWindow;
    }


    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        Project project = anActionEvent.getProject();
        long now = System.currentTimeMillis();
        // Every click is recorded, even skipped ones. Clicks at 10000, 11500 and 13000 ms refresh
        // only on the first, since each later gap is 1500 ms.
        long last = lastClickTime.getAndSet(now);
        if (now - last < REFRESH_DEBOUNCE_MS) {
            log.info("ChatRefreshAction debounced, skip. interval={}ms", now - last);
            return;
        }
        log.info("ChatRefreshAction clicked, project={}", project != null ? project.getBasePath() : "null");
        // The project check runs after the debounce, so a click on an invalid project still resets
        // the timer.
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        ToolWindowUtils.refreshChatToolWindow(project, toolWindow);
    }
}
