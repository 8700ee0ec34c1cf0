package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.concurrent.CompletableFuture;

/**
 * Handler for user confirmation requests.
 */
public interface ConfirmationHandler {

    /**
     * Request confirmation from the user.
     * 
     * @param details Confirmation details
     * @param token Cancellation token
     * @return CompletableFuture that completes with the user's choice
     */
    CompletableFuture<ConfirmationOutcome> requestConfirmation(
            ConfirmationDetails details,
            CancellationToken token);
}
