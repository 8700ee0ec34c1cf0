/*
 * Keeps one repeating skill refresh per open project on the application's shared scheduler.
 * pushPath keys the task by base path and project identity. The task runs
 * SkillUtils.checkAndUpdateSkill straight away and then 60 minutes after each run ends. It cancels
 * itself and leaves the map once its project is disposed.
 */
package com.huawei.snap.chat.skills.scheduler;

import com.huawei.snap.chat.skills.util.SkillUtils;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录或页面初始化后，定时刷新各级 skill 目录（含团队 skill 同步）并把结果推送到页面；每个项目只排一个任务
 */
public class PushPathScheduler {
    private static final Logger log = LoggerFactory.getLogger(PushPathScheduler.class);

    private static final long DEFAULT_DELAY = 60;

    /**
     * Static, so every instance of this class sees the same tasks and no project is scheduled
     * twice.
     */
    private static final Map<String, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService SCHEDULER =
        AppExecutorUtil.getAppScheduledExecutorService();

    /**
     * 立即刷新一次，之后每小时刷新一次；已排过的项目不再重复排
     *
     * @param project 当前项目
     */
    public void pushPath(Project project) {
        if (project == null || project.getBasePath() == null) {
            return;
        }
        // identityHashCode tells apart two Project objects with the same path, for example a
        // project that was closed and reopened.
        String taskKey = project.getBasePath() + "#" + System.identityHashCode(project);
        // computeIfAbsent makes the check and the scheduling atomic, so a second call for the same
        // project leaves the running task alone.
        TASKS.computeIfAbsent(taskKey, key -> SCHEDULER.scheduleWithFixedDelay(() -> {
            // Checked at the start of each run, so a disposed project is noticed only at its next
            // run, up to an hour later.
            if (project.isDisposed()) {
                cancel(key);
                return;
            }
            log.info("push skill paths for {}", key);
            SkillUtils.checkAndUpdateSkill(project, true);
        }, 0L, DEFAULT_DELAY, TimeUnit.MINUTES));
    }

    private static void cancel(String key) {
        ScheduledFuture<?> future = TASKS.remove(key);
        if (future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
        }
    }
}
