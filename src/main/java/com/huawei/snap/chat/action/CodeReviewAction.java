/*
 * Reviews a chosen file or the files gathered from it in a cancellable background task, once the
 * user is logged in. Each run stores a fresh random chat id in ChatMessageManager. The review loop
 * stops as soon as that id changes, the progress is cancelled, or the manager reports done. When
 * the delay.schedule.code.review setting is "true", the run is scheduled for a random moment
 * between 01:00 and 01:29:59 and stops once local time passes 05:55. The action is disabled while
 * the chat is busy.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.review.ReviewComment;
import com.huawei.snap.chat.service.ReviewService;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.CodeChatBundle;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件检视操作类
 */
public class CodeReviewAction extends MyAnAction {
    private static final Logger log = LoggerFactory.getLogger(CodeReviewAction.class);
    /**
     * One thread is shared by every instance, so delayed reviews run one after another.
     */
    private static final ScheduledExecutorService SCHEDULED_THREAD_POOL = new ScheduledThreadPoolExecutor(1);
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Together with REVIEW_END_HOUR and REVIEW_END_MINUTE, this bounds the delayed-review window
     * from 01:00 to 05:55 local time.
     */
    private static final int REVIEW_START_HOUR = 1;
    private static final int REVIEW_END_HOUR = 5;
    private static final int REVIEW_END_MINUTE = 55;

    /**
     * 构造函数
     */
    public CodeReviewAction() {
        super(I18nBundle.message("code.review.action.text"));
    }

    /**
     * 操作更新
     *
     * @param e 事件
     */
    @Override
    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // Opens the chat tool window first if the chat webview has not been initialized yet.
        boolean isChatWebviewInit = ChatMessageManager.getInstance(project).isInit();
        if (!isChatWebviewInit) {
            ChatMessageUtil.showChatToolWindow(e.getProject());
        }
    }

    /**
     * 操作实现方法
     *
     * @param event 事件
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        Project project = event.getProject();
        VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(event.getDataContext());
        if (file == null) {
            return;
        }
        // When the user is not logged in, a tip carrying a login action is shown and nothing is
        // reviewed.
        if (!LoginService.getInstance().checkLogin(project)) {
            String title = I18nBundle.message("login.quick.title");
            NotificationAction action = LoginStatusChangedHandler.getNotificationAction(project, title);
            LoginService.getInstance().showLoginTip(project,
                    I18nBundle.message("login.chat.tip.info", PluginInfoUtils.getPluginName()), action);
            return;
        }
        ReviewService reviewService = ReviewService.getInstance(project);
        ChatMessageUtil.showChatToolWindow(project);
        log.info("create review task,file path is {}", file.getPath());
        ProgressManager.getInstance().run(new Task.Backgroundable(project,
                I18nBundle.message("code.review.action.text") + ":" + file.getPath(), true, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                indicator.setIndeterminate(true);
                ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                // A true result ends the task before any chat id or trigger time is set.
                if (reviewService.checkReviewPrecondition(chatMessageManager)) {
                    return;
                }
                // Produces a 32-character id without hyphens. Storing it replaces any earlier
                // run's id, which makes that earlier run's loop in review stop.
                String myChatId = UUID.randomUUID().toString().replaceAll("-", "");
                chatMessageManager.setTriggerTime(System.currentTimeMillis());
                chatMessageManager.setMyChatId(myChatId);
                // A missing setting or any value other than "true" (case-insensitive) starts the
                // review immediately.
                if (Boolean.TRUE.toString()
                        .equalsIgnoreCase(CodeChatBundle.get("delay.schedule.code.review"))) {
                    delayStartReview(project, file, myChatId);
                } else {
                    review(file, project, indicator, myChatId);
                }
            }
        });
    }

    /**
     * 延迟启动检视
     *
     * @param project 项目
     * @param file 文件
     * @param myChatId 用于标识检视任务
     */
    private void delayStartReview(Project project, VirtualFile file, String myChatId) {
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        LocalDateTime taskTime = calculateNextReviewTime();
        Duration duration = Duration.between(LocalDateTime.now(), taskTime);
        // The delay is measured in whole seconds from now to the chosen time.
        long delay = duration.getSeconds();
        log.info("The review task will start at {}. Start after {} seconds: ", DATE_FORMAT.format(taskTime), delay);
        chatMessageManager.notificationErrorMessage(null,
                I18nBundle.message("review.delay.text", file.getPath()),
                I18nBundle.message("code.review.action.text"), true);
        SCHEDULED_THREAD_POOL.schedule(() -> {
            // The scheduled run has no progress indicator, so it shows no progress text and stops
            // only when the chat id changes or the manager reports done.
            review(file, project, null, myChatId);
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * calculate the next review trigger time
     */
    private LocalDateTime calculateNextReviewTime() {
        // Sets the hour to 1 with a random minute from 0 to 29 and a random second from 0 to 59.
        // Milliseconds keep their current value, as do the minute and second if no strong random
        // source is available. At 14:20 the result is 01:mm:ss tomorrow; at 00:40 it is 01:mm:ss
        // today.
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // select start hour
        calendar.set(Calendar.HOUR_OF_DAY, REVIEW_START_HOUR);
        try {
            SecureRandom secureRandom = SecureRandom.getInstanceStrong();
            // select minute randomly
            calendar.set(Calendar.MINUTE, secureRandom.nextInt(30));
            // select second randomly
            calendar.set(Calendar.SECOND, secureRandom.nextInt(60));
        } catch (NoSuchAlgorithmException e) {
            log.error("Set random time fail: {}", e.getMessage());
        }
        // If the start hour has already been reached today, schedule the review for the next day.
        if (currentHour >= REVIEW_START_HOUR) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Converts the Calendar instant to local date-time through the system default zone.
        return calendar.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * 执行检视操作
     *
     * @param selectFile 选中文件
     * @param project 项目
     * @param indicator 进度条
     * @param myChatId 用于标识检视任务
     */
    private void review(VirtualFile selectFile, Project project, ProgressIndicator indicator, String myChatId) {
        log.info("review task start");
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        List<VirtualFile> allFiles = FileUtils.getAllFiles(selectFile);
        String delayReviewFlag = CodeChatBundle.get("delay.schedule.code.review");
        boolean isValidFile = false;
        ReviewService reviewService = ReviewService.getInstance(project);
        int fileSize = allFiles.size();
        int currentCount = 0;
        // Marks the chat as busy. This keeps the action disabled in update and lets a later done
        // flag cancel the loop.
        chatMessageManager.setDone(false);
        // When the setting is absent or not a number, the limit is 0, so every file larger than
        // zero bytes is skipped.
        long maxFileSize = NumberUtils.toLong(CodeChatBundle.get("review.max.file.size"), 0L);
        for (VirtualFile file : allFiles) {
            // Checked before each file, so a cancellation takes effect between files rather than
            // during one.
            if ((indicator != null && indicator.isCanceled()) || !myChatId.equals(chatMessageManager.getMyChatId())
                    || chatMessageManager.isDone()) {
                log.info("The review task is canceled.");
                reviewService.updateTaskStatus(chatMessageManager, myChatId);
                return;
            }
            String fileExtension = file.getExtension();
            if (reviewService.isUnsupportedReviewFile(fileExtension)
                    || FileUtils.getFileSize(file) > maxFileSize) {
                log.warn("Review is not supported for this {}.", file.getName());
                continue;
            }
            // In delayed mode, the remaining files are left unreviewed once local time passes
            // 05:55.
            if (Boolean.TRUE.toString().equalsIgnoreCase(delayReviewFlag)) {
                LocalTime currentTime = LocalTime.now();
                LocalTime fiveFifty = LocalTime.of(REVIEW_END_HOUR, REVIEW_END_MINUTE);
                if (currentTime.isAfter(fiveFifty)) {
                    reviewService.updateTaskStatus(chatMessageManager, myChatId);
                    return;
                }
            }
            isValidFile = true;
            if (indicator != null) {
                // The percentage counts files started before this one. With 4 files it shows 0,
                // 25, 50 and 75. fileSize is at least 1 inside the loop, so the division is
                // defined.
                indicator.setText(I18nBundle.message("review.progress.text", currentCount * 100 / fileSize));
            }
            currentCount++;
            List<Callable<List<ReviewComment>>> reviewTasks = reviewService.createAllFileReviewTask(project, file);
            reviewService.executeReviewTask(project, file, reviewTasks, myChatId);
        }
        reviewService.updateTaskStatus(chatMessageManager, myChatId);
        // isValidFile stays false only when every file was skipped as unsupported or too large.
        if (!isValidFile) {
            chatMessageManager.notificationErrorMessage(null,
                    I18nBundle.message("unsupport.review.file"),
                    I18nBundle.message("code.review.action.text"), true);
        }
        log.info("review task finish");
    }

    /**
     * 操作更新
     *
     * @param e 事件
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // Disabled only while the chat is initialized and an answer is still running; this method
        // never enables the action itself.
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            e.getPresentation().setEnabled(false);
        }
    }
}
