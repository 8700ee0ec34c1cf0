/*
 * One tool call with checked parameters: shouldConfirm yields confirmation details and execute
 * runs the call, both asynchronously and cancellable through a CancellationToken; one execute
 * overload also takes a callback for page events.
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * 一次已校验参数的工具调用
 *
 * @param <P> 参数类型
 * @param <R> 结果类型
 */
public interface ToolInvocation<P, R extends ToolResult> {
    P getParams();

    /**
     * 本次调用要做什么的简短描述
     */
    String getDescription();

    List<ToolLocation> getLocations();

    CompletableFuture<ConfirmationDetails> shouldConfirm(CancellationToken token);

    CompletableFuture<R> execute(CancellationToken token);

    CompletableFuture<R> execute(CancellationToken token, ToolEventCallback eventCallback);
}
