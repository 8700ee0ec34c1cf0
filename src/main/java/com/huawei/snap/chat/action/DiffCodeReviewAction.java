/*
 * Adds a change-list action that reviews every local VCS change in a cancellable background task.
 * Before the action runs, the chat tool window is opened if its web view is not initialised. Login
 * is checked first. The task then assigns a fresh chat id and trigger time on the project's
 * ChatMessageManager and hands each eligible change to ReviewService. The chat id and the
 * manager's done flag are shared state: the loop stops as soon as either shows that this run is no
 * longer current, and update disables the action while the manager is initialised and not done.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.CodeChatBundle;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.UUID;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * diff code review action
 *
 */
public class DiffCodeReviewAction extends MyAnAction {
    private static final Logger log = LoggerFactory.getLogger(DiffCodeReviewAction.class);

    /**
     * in changelist trigger code review
     */
    public DiffCodeReviewAction() {
        super(I18nBundle.message("incremental.code.review.action.text"));
    }

    @Override
    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // Opening the tool window here lets the chat web view start initialising before
        // actionPerformed runs.
        boolean isChatWebviewInit =
            ChatMessageManager.getInstance(project).isInit();
        if (!isChatWebviewInit) {
            ChatMessageUtil.showChatToolWindow(e.getProject());
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        // 检查登录状态
        if (!LoginService.getInstance().checkLogin(project)) {
            // When not logged in, a login tip with a quick-login notification action is shown and
            // no review starts.
            NotificationAction action = LoginStatusChangedHandler.getNotificationAction(project,
                    I18nBundle.message("login.quick.title"));
            LoginService.getInstance().showLoginTip(
                    project, I18nBundle.message("login.chat.tip.info", PluginInfoUtils.getPluginName()), action);
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        ReviewService reviewService = ReviewService.getInstance(project);
        // The tool window is shown on the calling thread, before the background task starts.
        ChatMessageUtil.showChatToolWindow(project);
        // The task is cancellable, and its indicator is what the loop polls for cancellation.
        ProgressManager.getInstance().run(new Task.Backgroundable(project,
            I18nBundle.message("code.review.action.text"), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                // 检查前提条件
                if (reviewService.checkReviewPrecondition(chatMessageManager)) {
                    // A true result from checkReviewPrecondition ends the task before any chat id
                    // or trigger time is set.
                    return;
                }
                // Removing the dashes leaves a 32-character hex id for this run.
                String myChatId = UUID.randomUUID().toString().replaceAll("-", "");
                chatMessageManager.setTriggerTime(System.currentTimeMillis());
                chatMessageManager.setMyChatId(myChatId);
                // Passing the id lets startDiffReview notice when a later run has replaced it on
                // the manager.
                startDiffReview(project, indicator, myChatId);
            }
        });
    }

    private void startDiffReview(Project project, ProgressIndicator indicator, String myChatId) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        ChangeListManager changeListManager = ChangeListManager.getInstance(project);
        // Changes come from every change list in the project, not only the active one.
        Collection<Change> allChanges = changeListManager.getAllChanges();
        boolean isValidFile = false;
        ReviewService reviewService = ReviewService.getInstance(project);
        int fileSize = allChanges.size();
        int currentCount = 0;
        // Marking the manager not done is what disables this action until the run ends.
        chatMessageManager.setDone(false);
        // NumberUtils.toLong returns 0 when the bundle value is missing or not numeric, so every
        // file larger than zero bytes would then be skipped.
        long maxFileSize = NumberUtils.toLong(CodeChatBundle.get("review.max.file.size"), 0L);
        for (Change change : allChanges) {
            // 判断是否中止
            if (indicator == null || indicator.isCanceled()
                || !myChatId.equals(chatMessageManager.getMyChatId()) || chatMessageManager.isDone()) {
                // The run stops when there is no indicator, the user cancels, another run has
                // taken over the chat id, or the manager is already done. Task status is updated
                // before returning.
                log.info("The review task is canceled.");
                reviewService.updateTaskStatus(chatMessageManager, myChatId);
                return;
            }
            VirtualFile virtualFile = change.getVirtualFile();
            // The percentage is taken before each change is counted. With 4 changes it reads 0,
            // 25, 50 and 75; 100 is never shown. An empty collection never enters the loop, so the
            // division by fileSize cannot see zero.
            indicator.setText(I18nBundle.message("review.progress.text", currentCount++ * 100 / fileSize));
            if (virtualFile == null || reviewService.isUnsupportedReviewFile(virtualFile.getExtension()) ||
                    FileUtils.getFileSize(virtualFile) > maxFileSize) {
                // Changes without a current file (such as deletions), unsupported extensions and
                // files over the size limit are skipped without stopping the loop.
                log.warn("Review is not supported for this change.");
                continue;
            }
            reviewService.reviewChange(project, change, myChatId);
            // Set after any one change is submitted, so the final warning appears only when every
            // change was skipped.
            isValidFile = true;
        }
        // Status is updated on normal completion as well as on the cancel path.
        reviewService.updateTaskStatus(chatMessageManager, myChatId);
        if (!isValidFile) {
            chatMessageManager.notificationErrorMessage(null,
                    I18nBundle.message("no.file.need.review.text"),
                    I18nBundle.message("code.review.action.text"), true);
        }
        log.info("review task finish");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        ChatMessageManager chatMessageManager =
            ChatMessageManager.getInstance(project);
        // Only disables the action; this method never enables it explicitly.
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            e.getPresentation().setEnabled(false);
        }
    }
}
