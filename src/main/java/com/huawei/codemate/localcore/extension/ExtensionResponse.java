/*
 * Holds an extension's reply: which extension and version answered, the task, the matching request
 * id and a templateValues string. It also holds flags for whether generation should go ahead and
 * whether developer mode is on, plus optional prompt and preParams text. Fields are mutable
 * through setters, so an extension can fill them step by step.
 */
package com.huawei.codemate.localcore.extension;

public class ExtensionResponse {

    private static final String version = "1.0";

    private String extensionId;

    private String extensionVersion;

    private ExtensionTask task;

    private String requestId;

    private String templateValues;

    /**
     * Defaults to true, so a reply that never sets it lets generation proceed.
     */
    private boolean isTriggerGeneration = true;

    private boolean isDeveloperMode = false;

    private String prompt;

    private String preParams;

    /**
     * Uses empty strings rather than null for the identity fields and CODE_COMPLETE as the task;
     * prompt and preParams still start null.
     */
    public ExtensionResponse() {
        extensionId = "";
        extensionVersion = "";
        task = ExtensionTask.CODE_COMPLETE;
        requestId = "";
        templateValues = "";
    }

    /**
     * Leaves prompt and preParams null and both flags at their field defaults, true and false.
     */
    public ExtensionResponse(String extensionId, String extensionVersion, ExtensionTask task, String requestId, String templateValues) {
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        this.task = task;
        this.requestId = requestId;
        this.templateValues = templateValues;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public ExtensionTask getTask() {
        return task;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTemplateValues() {
        return templateValues;
    }

    public boolean isTriggerGeneration() {
        return isTriggerGeneration;
    }

    public boolean isDeveloperMode() {
        return isDeveloperMode;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getPreParams() {
        return preParams;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    public void setExtensionVersion(String extensionVersion) {
        this.extensionVersion = extensionVersion;
    }

    public void setTask(ExtensionTask task) {
        this.task = task;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setTemplateValues(String templateValues) {
        this.templateValues = templateValues;
    }

    public void setTriggerGeneration(boolean isTriggerGeneration) {
        this.isTriggerGeneration = isTriggerGeneration;
    }

    public void setDeveloperMode(boolean isDeveloperMode) {
        this.isDeveloperMode = isDeveloperMode;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setPreParams(String preParams) {
        this.preParams = preParams;
    }
}
