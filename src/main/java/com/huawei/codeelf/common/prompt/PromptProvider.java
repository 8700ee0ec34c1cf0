/*
 * Immutable holder for a prompt provider's id, language and per-task capability flags. The
 * capabilities map is stored and returned as the same reference, so changes any caller makes
 * through it show through.
 */
package com.huawei.codeelf.common.prompt;

import com.huawei.codeelf.common.model.PromptTaskEnum;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Prompt provider.
 */
public class PromptProvider {
    private final String id;
    private final String language;
    private final Map<PromptTaskEnum, Boolean> capabilities;


    public PromptProvider(@NotNull String id, String language, Map<PromptTaskEnum, Boolean> capabilities) {
        this.id = id;
        this.language = language;
        this.capabilities = capabilities;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public Map<PromptTaskEnum, Boolean> getCapabilities() {
        return capabilities;
    }
}
