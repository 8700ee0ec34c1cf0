/*
 * Callback contract for a background task, notified on normal completion or on cancellation.
 */
package com.huawei.utcore.common.task;

public interface BackgroundTaskHandler {
    /**
     * 任务正常执行完毕
     */
    void onSuccess();

    /**
     * 任务被取消
     */
    void onCanceled();
}
