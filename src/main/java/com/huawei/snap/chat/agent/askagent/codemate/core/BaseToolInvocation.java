package com.huawei.snap.chat.agent.askagent.codemate.core;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.openapi.application.ApplicationManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Abstract base class for tool invocations.
 * Provides common infrastructure for tool execution.
 *
 * @param <P> The parameter type for the tool
 * @param <R> The result type, must extend ToolResult
 */
public abstract class BaseToolInvocation<P, R extends ToolResult>
        implements ToolInvocation<P, R> {

    protected final P params;
    protected final String toolName;
    protected final String displayName;

    public BaseToolInvocation(P params, String toolName, String displayName) {
        this.params = params;
        this.toolName = toolName;
        this.displayName = displayName;
    }

    public String getToolName() {
        return toolName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public List<ToolLocation> getLocations() {
        return Collections.emptyList();
    }

    /**
     * The default is a completed future holding null, meaning no confirmation. This does not call
     * getConfirmationDetails, so overriding that alone has no effect unless shouldConfirm is also
     * overridden.
     */
    @Override
    public CompletableFuture<ConfirmationDetails> shouldConfirm(CancellationToken token) {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Get confirmation details for this invocation.
     * Override in subclasses to provide custom confirmation.
     */
    protected ConfirmationDetails getConfirmationDetails() {
        return null; // No confirmation needed by default
    }

    /**
     * Create a confirmation request for this tool.
     */
    protected ConfirmationDetails createExecuteConfirmation(String command) {
        return ConfirmationDetails.builder()
                .type(ConfirmationType.EXECUTE)
                .title("Confirm Command Execution")
                .message("Execute: " + command)
                .build();
    }

    /**
     * Create a confirmation request for file edit.
     */
    protected ConfirmationDetails createEditConfirmation(String filePath, String diff) {
        return ConfirmationDetails.builder()
                .type(ConfirmationType.EDIT)
                .title("Confirm File Edit: " + filePath)
                .message(diff)
                .build();
    }

    /**
     * Execute the tool. Must be implemented by subclasses.
     * This is the core logic of the tool.
     * 
     * @param token Cancellation token for checking cancellation state
     * @return ToolResult containing execution result
     * @throws Exception If execution fails
     */
    protected abstract R doExecute(CancellationToken token) throws Exception;
    
    /**
     * Execute the tool with callback support.
     * Override in subclasses to support event callbacks.
     * Default implementation delegates to {@link #doExecute(CancellationToken)}.
     * 
     * @param token Cancellation token for checking cancellation state
     * @param eventCallback Event callback for sending real-time updates (may be null)
     * @return ToolResult containing execution result
     * @throws Exception If execution fails
     */
    protected R doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
        return doExecute(token);
    }

    /**
     * Runs on an IntelliJ pooled thread and returns at once. Cancellation is checked only before
     * the start; after that, doExecute must poll the token itself.
     */
    @Override
    public CompletableFuture<R> execute(CancellationToken token) {
        CompletableFuture<R> future = new CompletableFuture<>();

        // Use ApplicationManager.executeOnPooledThread for IntelliJ IDEA environment
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // Check cancellation before starting
                token.throwIfCancelled();

                // Execute tool
                R result = doExecute(token);

                future.complete(result);
            } catch (CancellationToken.CancellationException e) {
                // Re-throw cancellation as exceptional completion
                future.completeExceptionally(e);
            } catch (Exception e) {
                future.completeExceptionally(new RuntimeException(e));
            }
        });

        return future;
    }
    
    /**
     * This overload routes through the two-argument doExecute, which by default drops the callback
     * and delegates to doExecute(token).
     */
    @Override
    public CompletableFuture<R> execute(CancellationToken token, ToolEventCallback eventCallback) {
        CompletableFuture<R> future = new CompletableFuture<>();

        // Use ApplicationManager.executeOnPooledThread for IntelliJ IDEA environment
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // Check cancellation before starting
                token.throwIfCancelled();

                // Execute tool with callback
                R result = doExecute(token, eventCallback);

                future.complete(result);
            } catch (CancellationToken.CancellationException e) {
                // Re-throw cancellation as exceptional completion
                future.completeExceptionally(e);
            } catch (Exception e) {
                future.completeExceptionally(new RuntimeException(e));
            }
        });

        return future;
    }

    /**
     * Get the parameters for this invocation.
     */
    @Override
    public P getParams() {
        return params;
    }

}
