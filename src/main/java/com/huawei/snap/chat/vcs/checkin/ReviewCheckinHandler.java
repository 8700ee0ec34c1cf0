/*
 * Reviews the files selected in the commit dialog when the review-before-commit setting is on,
 * without holding the commit back. beforeCheckin requires a login, opens the chat tool window and
 * starts a cancellable background task under a fresh chat id. That task claims the
 * ChatMessageManager by writing the id, trigger time and done flag. startReview then walks the
 * pending changes until it is cancelled, superseded by another chat id or marked done, and reports
 * the task status.
 */
package com.huawei.snap.chat.vcs.checkin;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.settings.CheckinSetting;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.vcs.ui.ReviewCheckinPanel;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提交前代码review处理器
 *
 */
public class ReviewCheckinHandler extends CheckinHandler {
    private static final Logger log = LoggerFactory.getLogger(ReviewCheckinHandler.class);
    private final Project myProject;
    private final CheckinProjectPanel myCheckinProjectPanel;
    private final CheckinSetting checkinSetting;

    public ReviewCheckinHandler(@NotNull Project project, @NotNull CheckinProjectPanel checkinProjectPanel) {
        this.myProject = project;
        this.myCheckinProjectPanel = checkinProjectPanel;
        checkinSetting = CheckinSetting.getInstance();
    }

    /**
     * A missing login cancels the commit with a warning even when review is off. Otherwise the
     * result is always COMMIT, because the review runs in the background while the commit goes
     * ahead.
     */
    @Override
    public ReturnResult beforeCheckin(@Nullable CommitExecutor executor, PairConsumer<Object, Object> additionalDataConsumer) {
        if (myProject == null) {
            return ReturnResult.CANCEL;
        }
        // 检测登录状态
        if (!LoginService.getInstance().checkLogin(myProject)) {
            NotificationUtil.warn(myProject, PluginInfoUtils.getPluginName(), I18nBundle.message("login.required"), null);
            return ReturnResult.CANCEL;
        }

        if (!checkinSetting.isReviewBeforeCheckin()) {
            return ReturnResult.COMMIT;
        }
        ChatMessageUtil.showChatToolWindow(myProject);
        log.info("Review checkin begin.");
        ReviewService reviewService = ReviewService.getInstance(myProject);
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(myProject);
        // A random UUID with its hyphens stripped, giving 32 hex characters that identify this run
        // so a later run can supersede it.
        String myChatId = UUID.randomUUID().toString().replaceAll("-", "");
        //变更代码review
        doReview(chatMessageManager, reviewService, myChatId);
        return ReturnResult.COMMIT;
    }

    private void doReview(ChatMessageManager chatMessageManager, ReviewService reviewService, String myChatId) {
        // The third argument makes the task cancellable, which is what indicator.isCanceled checks
        // in startReview.
        ProgressManager.getInstance().run(new Task.Backgroundable(myProject, I18nBundle.message("code.review.action.text"), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // When the precondition check returns true, the task ends before touching the
                // manager's state.
                if (reviewService.checkReviewPrecondition(chatMessageManager)) {
                    return;
                }

                //状态更新
                chatMessageManager.setTriggerTime(System.currentTimeMillis());
                // Writing this id into the manager lets startReview notice, through getMyChatId,
                // when another run has written a different one.
                chatMessageManager.setMyChatId(myChatId);
                chatMessageManager.setDone(false);
                startReview(indicator, myChatId);
            }
        });
    }

    private void startReview(@NotNull ProgressIndicator indicator, String myChatId) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(myProject);
        ReviewService reviewService = ReviewService.getInstance(myProject);
        // 获取所有的变更ChangeList
        if (myCheckinProjectPanel == null) {
            return;
        }
        // Only changes whose files are in this panel's selection get reviewed, and the size of the
        // selection drives the progress percentage.
        Collection<VirtualFile> selectVirtualFiles = myCheckinProjectPanel.getVirtualFiles();

        ChangeListManager changeListManager = ChangeListManager.getInstance(myProject);
        Collection<Change> allChanges = changeListManager.getAllChanges();
        int fileSize = selectVirtualFiles.size();
        int currentCount = 0;

        for (Change change : allChanges) {
            // Checked before each change, so cancelling, a newer chat id or the done flag stops
            // the loop between reviews, not during one.
            if (indicator.isCanceled() || !myChatId.equals(chatMessageManager.getMyChatId()) || chatMessageManager.isDone()) {
                //任务状态更新
                reviewService.updateTaskStatus(chatMessageManager, myChatId);
                return;
            }

            VirtualFile file = change.getVirtualFile();
            // Changes with no file and extensions the service rejects are skipped and do not count
            // toward progress.
            if (file == null || reviewService.isUnsupportedReviewFile(file.getExtension())) {
                continue;
            }

            if (selectVirtualFiles.contains(file)) {
                // 显示进度
                indicator.setText(I18nBundle.message("review.progress.text", currentCount++ * 100 / fileSize));
                // code review
                reviewService.reviewChange(myProject, change, myChatId);
            }
        }
        //任务状态更新
        reviewService.updateTaskStatus(chatMessageManager, myChatId);
    }

    /**
     * Supplies the checkbox panel shown among the commit dialog's pre-commit options.
     */
    @Override
    public @Nullable RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
        return new ReviewCheckinPanel(myProject);
    }
}
