/*
 * An application-level service for free benefit models and balances, obtained from the IntelliJ
 * container. Every method has a default: the model lookups return empty strings and the rest do
 * nothing.
 */
package com.huawei.snap.chat.components;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * 免费额度服务接口
 */
public interface FreeBenefitsService {
    static @NotNull FreeBenefitsService getInstance() {
        return ApplicationManager.getApplication().getService(FreeBenefitsService.class);
    }

    /**
     * Forwards with claimBenefit set to true, so overriding the two-argument overload also changes
     * this one.
     */
    default String getBenefitModels(Project project) {
        return getBenefitModels(project, true);
    }

    default String getBenefitModels(Project project, boolean claimBenefit) {
        return "";
    }

    /**
     * Returns an empty string by default rather than null, so callers can parse or compare the
     * result without a null check.
     */
    default String getGatewayConfigModels(Project project, boolean claimBenefit) {
        return "";
    }

    default void showFreeBenefitsTip(Project project) {
    }

    default void enableClaimBenefit(Project project, boolean showTip, String channel) {
    }

    default void getTokensBalance(Project project, String channel) {
    }
}
