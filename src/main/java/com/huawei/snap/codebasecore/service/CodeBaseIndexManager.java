package com.huawei.snap.codebasecore.service;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for CodeBase indexing management
 */
public abstract class CodeBaseIndexManager {
    /**
     * Named "log" like the subclass's own private logger; each class logs through its own logger.
     */
    private static final Logger log = LoggerFactory.getLogger(CodeBaseIndexManager.class);
    public Project project;
    /**
     * 300 * 1000 ms = 300000 ms, so a scheduled index pass repeats every five minutes after the
     * first run.
     */
    private static final long INDEX_DELAY = 300 * 1000;
    private Timer timer;
    public Timer checkGitBranchTimer;
    public JSONObject codebaseBranchInfo;
    private TimerTask task;
    public boolean codebaseAutoUpdate;
    public boolean codebaseEnable;
    public boolean codebaseIndexesStatus;
    public boolean codebaseBundleStatus;
    public com.huawei.snap.codebasecore.model.CodeBasePushTask codebasePushTask = new com.huawei.snap.codebasecore.model.CodeBasePushTask();
    public List<String> branchList = new ArrayList<>();
    public Map<String, String> branchInfoMap = new HashMap<>();
    public io.reactivex.rxjava3.subjects.PublishSubject<com.huawei.snap.codebasecore.model.CodeBasePushTask> codebasePushTaskPublishSubject 
            = io.reactivex.rxjava3.subjects.PublishSubject.create();
    public Timer checkCodebaseTaskStatusTimer;
    private TimerTask checkCodebaseTaskStatusTask;
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_INTERVAL_SECONDS = 5;

    /**
     * Constructor
     *
     * @param project Project instance
     */
    public CodeBaseIndexManager(Project project) {
        this.project = project;
    }

    /**
     * Get singleton instance for the specified project
     *
     * @param project Project instance
     * @return CodeBaseIndexManager instance
     */
    public static CodeBaseIndexManager getInstance(Project project) {
        return project.getService(CodeBaseIndexManager.class);
    }

    /**
     * Automatically schedule index task in background
     */
    public void autoIndexScheduleTaskInternal() {
        // Cancels any earlier schedule first, so repeated calls never leave two index timers
        // running for one project.
        dispose();
        if (!codebaseEnable) {
            log.info("[agentcore-codebase] don't support codebase index task");
            return;
        }
        CodeBaseService.getInstance().prepareCodebaseInit(project);
        timer = new Timer();
        log.info("[agentcore-codebase] start to schedule codebase");
        // The task is stored in a field so dispose() can cancel it; the first run comes 10 seconds
        // after scheduling, then every INDEX_DELAY.
        timer.schedule(task = new TimerTask() {
            @Override
            public void run() {
                // Timer threads outlive the project, so each run stops its own task once the
                // project is disposed.
                if (project.isDisposed()) {
                    log.info("[agentcore-codebase] skip autoIndexScheduleTaskInternal, project already disposed");
                    cancel();
                    return;
                }
                if (CodeBaseService.getInstance().isCodeBaseEnabled(project)) {
                    CodeBaseService.getInstance().executeIndex(project, true);
                }
            }
        }, 10 * 1000, INDEX_DELAY);
    }

    /**
     * Automatically schedule index task for hc
     */
    public void autoIndexScheduleTaskHc() {
        // Shares the timer and task fields with autoIndexScheduleTaskInternal, so starting either
        // schedule cancels the other.
        dispose();
        timer = new Timer();
        log.info("[agentcore-codebase] start to schedule codebase");
        timer.schedule(task = new TimerTask() {
            @Override
            public void run() {
                if (project.isDisposed()) {
                    log.info("[agentcore-codebase] skip autoIndexScheduleTaskHc, project already disposed");
                    cancel();
                    return;
                }
                // Reads the push task through the project service rather than this, so the check
                // sees the instance the service holds for the project.
                if (CodeBaseService.getInstance().isCodeBaseEnabled(project) && !CodeBaseIndexManager.getInstance(project).codebasePushTask.isOverLimit()) {
                    CodeBaseService.getInstance().getCodeBasePushTaskStatus(project);
                    // 是全量还是增量
                    String indexStatus = CodeBaseIndexManager.getInstance(project).codebasePushTask.getIndexStatus();
                    // Only an "INDEXED" status gives an incremental run; any other status,
                    // including null, gives a full run.
                    CodeBaseService.getInstance().executeIndex(project, "INDEXED".equals(indexStatus));
                }
            }
        }, 10 * 1000, INDEX_DELAY);
    }

    /**
     * Dispose current task
     */
    public void dispose() {
        if (timer != null) {
            log.info("[agentcore-codebase] start to dispose codebase schedule task");
            // timer and task are always assigned together, so task is non-null here whenever timer
            // is.
            task.cancel();
            timer.cancel();
            timer.purge();
            log.info("[agentcore-codebase] end to dispose codebase schedule task");
        }
    }

    /**
     * Dispose current task during project disposing
     */
    public abstract void disposeWhileProjectClosing();

    /**
     * Dispose git branch check timer
     */
    public void disposeForCheckGitBranch() {
        if (checkGitBranchTimer != null) {
            // The field is not cleared, so a later call cancels the same timer again.
            checkGitBranchTimer.cancel();
            checkGitBranchTimer.purge();
        }
    }

    /**
     * Refresh indexing status
     */
    public void refreshStatus() {
        // Resets to a fresh, empty push task; anything still holding the old task object keeps
        // reading the stale one.
        codebaseEnable = true;
        codebaseIndexesStatus = false;
        codebasePushTask = new com.huawei.snap.codebasecore.model.CodeBasePushTask();
    }

    /**
     * Create status query task
     */
    public abstract void createCodebaseStatusTask();

    /**
     * Dispose status query task
     */
    public void disposeCodebaseStatusTask() {
        if (checkCodebaseTaskStatusTimer != null) {
            // The task may be unset even when the timer exists; cancelling the timer stops its tasks.
            if (checkCodebaseTaskStatusTask != null) {
                checkCodebaseTaskStatusTask.cancel();
            }
            checkCodebaseTaskStatusTimer.cancel();
            checkCodebaseTaskStatusTimer.purge();
        }
    }

    /**
     * Update indexing progress
     */
    public abstract void updateCodebaseProgress();

    /**
     * init taskHc
     */
    public void initTaskHc() {
        // Runs on the calling thread before the pooled work, so the project is initialised before
        // the over-limit check.
        CodeBaseKernelUtil.init(project, null);

        AppExecutorUtil.getAppExecutorService().submit(() -> {
            if (project.isDisposed()) {
                log.info("[agentcore-codebase] skip initTaskHc, project already disposed");
                return;
            }
            CodeBaseService.getInstance().checkOverLimit(project);
            // Schedules automatic indexing only when the push task allows it and is not over its
            // limit.
            if (!codebasePushTask.skipAutoCodebasePushTask() && !codebasePushTask.isOverLimit()) {
                autoIndexScheduleTaskHc();
            }
        });
    }

    /**
     * Starts an asynchronous task in a thread pool. It creates a scheduled executor with one thread,
     * checks the git information of the project with retries,
     * and then calls different methods based on the internal version status to perform the index code base push action.
     * Finally, it shuts down the executor.
     * If an exception occurs, it logs the error and shuts the executor down immediately.
     */
    public void executeCodeBasePushIndex() {

        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // A separate one-thread scheduler is used so retries can be delayed without blocking a
            // pooled thread in sleep.
            final java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors.newScheduledThreadPool(1);
            try {
                scheduler.submit(() -> {
                    checkGitInfoWithRetries(project, scheduler, 0);
                });
                // Nothing calls shutdown before this wait, so it normally lasts the full 30
                // seconds; retries take 2 × 5 = 10 seconds at most, and the finally block then
                // shuts the scheduler down.
                scheduler.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception exception) {
                log.error("[agentcore-codebase] Execute push index failed", exception);
                if (!scheduler.isTerminated()) {
                    scheduler.shutdownNow();
                }
            } finally {
                scheduler.shutdown();
            }
        });
    }

    /**
     * attempt counts from 0; with MAX_RETRIES 3 the check runs at most three times, 5 seconds
     * apart.
     */
    private void checkGitInfoWithRetries(Project project, java.util.concurrent.ScheduledExecutorService scheduler, int attempt) {
        boolean isGitInfoExist = checkGitInfo(project);
        if (isGitInfoExist) {
            if (com.huawei.codeelf.common.util.VersionUtil.isInternal()) {
                CodeBaseService.getInstance().executeCodeBasePushIndex(project);
            } else {
                initTaskHc();
            }
        } else if (attempt < MAX_RETRIES - 1) {
            // Reschedules on the same scheduler instead of looping, so the thread is free between
            // attempts.
            scheduler.schedule(() -> checkGitInfoWithRetries(project, scheduler, attempt + 1), RETRY_INTERVAL_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
        } else {
            log.info("[codebase] check gitInfo failed after {} attempts.", MAX_RETRIES);
            // After the last failed attempt the push still goes ahead, exactly as when git info
            // was found.
            if (com.huawei.codeelf.common.util.VersionUtil.isInternal()) {
                CodeBaseService.getInstance().executeCodeBasePushIndex(project);
            } else {
                initTaskHc();
            }
        }
    }

    /**
     * Checks if the git Info exists in the repository.
     *
     * @param project The project for which the git Info is being checked.
     * @return True if the git Info exists, false otherwise.
     */
    private boolean checkGitInfo(Project project) {
        List<com.huawei.codeelf.common.model.GitInfo> gitInfoList = com.huawei.codeelf.common.util.GitUtils.getGitInfoList(project);
        // Requires both a non-empty list and a non-empty first entry; only the first repository is
        // checked.
        return ObjectUtils.isNotEmpty(gitInfoList) && ObjectUtils.isNotEmpty(gitInfoList.get(0));
    }
}
