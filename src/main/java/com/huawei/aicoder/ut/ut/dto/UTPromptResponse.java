/*
 * Holds one generated prompt string, and its setter returns this so calls can be chained.
 */
package com.huawei.aicoder.ut.ut.dto;

public class UTPromptResponse {
    private String prompt;

    public String getPrompt() {
        return prompt;
    }

    public UTPromptResponse setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }
}
