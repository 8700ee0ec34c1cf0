/*
 * A streaming response handler for the async HTTP client that also accepts an IDE progress
 * indicator.
 */
package com.huawei.toolkit.sse;

import com.intellij.openapi.progress.ProgressIndicator;

import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.handler.StreamedAsyncHandler;
import org.jetbrains.annotations.NotNull;

public interface SseHandler extends StreamedAsyncHandler<AsyncHandler.State> {
    void setIndicator(@NotNull ProgressIndicator indicator);
}
