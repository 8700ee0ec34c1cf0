/*
 * Carries the contents of one approval prompt, assembled with a Lombok builder, and hands the
 * user's choice to an optional callback; an unset type falls back to INFO and an unset title to
 * "Confirm".
 */
package com.huawei.snap.chat.agent.askagent.codemate.core;

import java.util.Optional;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Getter;

/**
 * Confirmation details for user approval.
 *
 */
@Getter
@Builder
public class ConfirmationDetails {
    @Builder.Default
    private final ConfirmationType type = ConfirmationType.INFO;
    @Builder.Default
    private final String title = "Confirm";
    private final String message;
    private final Object additionalData;
    private final Consumer<ConfirmationOutcome> onConfirm;

    /**
     * Handle user's confirmation outcome.
     */
    public void handleOutcome(ConfirmationOutcome outcome) {
        // Without a callback the outcome is simply dropped.
        if (onConfirm != null) {
            onConfirm.accept(outcome);
        }
    }
    
    /**
     * Get additional data associated with this confirmation request.
     */
    public Optional<Object> getAdditionalData() {
        return Optional.ofNullable(additionalData);
    }
}
