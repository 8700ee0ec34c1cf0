/*
 * Declares the application-level contract for welfare activity actions that take a project and an
 * optional payload; every method defaults to doing nothing or returning false, so an
 * implementation overrides only what it supports.
 */
package com.huawei.snap.chat.components;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface WelfareActivityService {
    @NotNull
    static WelfareActivityService getInstance() {
        // Resolved from the application service container, so all projects share one instance.
        return ApplicationManager.getApplication().getService(WelfareActivityService.class);
    }

    default void getWelfareDelivery(Project project) {
    }

    default void claimWelfare(Project project, String payload) {
    }

    default void confirmWelfare(Project project, String payload) {
    }

    default void generateInviteCode(Project project, String payload) {
    }

    default void getDailyClaimDontRemind(Project project) {
    }

    default void setDailyClaimDontRemind(Project project, String value) {
    }

    default boolean getConversationTaskStatus(Project project) {
        // Without an override, the conversation task always reads as not done.
        return false;
    }

    default void onConversationCompleted(Project project, String conversationId, String model) {
    }
}
