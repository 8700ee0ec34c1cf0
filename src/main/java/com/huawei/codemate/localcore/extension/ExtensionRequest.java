/*
 * Carries one call from the plugin to an extension: the plugin's own id and version, read from
 * IDEUtils when the object is built, plus the target extension's id and version, the task and a
 * request id. Three constructors fill three different field sets: template preprocessing;
 * developer-mode reporting with user, prompt and model details; and preprocessing extended with
 * query, selection and context. Any field a constructor does not set stays null. Only getters are
 * exposed, so values are fixed after construction.
 */
package com.huawei.codemate.localcore.extension;

import com.huawei.localcore.common.utils.IDEUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;

public class ExtensionRequest {

    private static final String version = "1.0";

    /**
     * Initialised per instance at construction, not once per class, so each request reflects
     * IDEUtils at the time it is created.
     */
    private final String pluginId = IDEUtils.getPluginId();

    private final String pluginVersion = IDEUtils.getPluginVersion();

    private final String extensionId;

    private final String extensionVersion;

    private final ExtensionTask task;

    private final String requestId;

    /**
     * Non-final because not every constructor assigns it; there are no setters.
     */
    private String templateId;

    private List<String> templateKeys;

    private Project project;

    private Editor editor;

    private String triggerType;

    /**
     * Fields from here to modelId are set only by the developer-mode constructor; the template
     * fields above stay null for such requests.
     */
    private ExtensionTaskMode extensionTaskMode;
    private String userId;
    private String userDept;
    private String response;
    private String prompt;
    private String promptId;
    private String modelId;
    /**
     * Set only by the twelve-argument constructor, together with the template fields.
     */
    private String userQuery;
    private String selectedCode;
    private Map<String, Object> selectedContext;

    /**
     * Template preprocessing shape: the task mode, user, prompt, query and context fields remain
     * null.
     */
    public ExtensionRequest(String extensionId, String extensionVersion, ExtensionTask task, String requestId, String templateId, List<String> templateKeys, Project project, Editor editor, String triggerType) {
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        this.task = task;
        this.requestId = requestId;
        this.templateId = templateId;
        this.templateKeys = templateKeys;
        this.project = project;
        this.editor = editor;
        this.triggerType = triggerType;
    }

    /**
     * Developer-mode shape: templateId, templateKeys, project, editor and triggerType remain null,
     * so consumers must not assume an editor is present.
     */
    public ExtensionRequest(String extensionId, String extensionVersion, ExtensionTask task, ExtensionTaskMode extensionTaskMode, String requestId, String userId, String userDept, String response, String prompt, String promptId, String modelId) {
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        this.task = task;
        this.requestId = requestId;
        this.extensionTaskMode = extensionTaskMode;
        this.userId = userId;
        this.userDept = userDept;
        this.response = response;
        this.prompt = prompt;
        this.promptId = promptId;
        this.modelId = modelId;
    }

    /**
     * Superset of the first constructor. selectedContext receives whatever parameter map the
     * caller supplies, stored as the same reference.
     */
    public ExtensionRequest(String extensionId, String extensionVersion, ExtensionTask task, String requestId,
                            String templateId, List<String> templateKeys, Project project, Editor editor,
                            String triggerType, String userQuery, String selectedCode,
                            Map<String, Object> selectedContext) {
        this.extensionId = extensionId;
        this.extensionVersion = extensionVersion;
        this.task = task;
        this.requestId = requestId;
        this.templateId = templateId;
        this.templateKeys = templateKeys;
        this.project = project;
        this.editor = editor;
        this.triggerType = triggerType;
        this.userQuery = userQuery;
        this.selectedCode = selectedCode;
        this.selectedContext = selectedContext;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginVersion() {
        return pluginVersion;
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

    public String getTemplateId() {
        return templateId;
    }

    public List<String> getTemplateKeys() {
        return templateKeys;
    }

    public Project getProject() {
        return project;
    }

    public Editor getEditor() {
        return editor;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public ExtensionTaskMode getExtensionTaskMode() {
        return extensionTaskMode;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserDept() {
        return userDept;
    }

    public String getResponse() {
        return response;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getPromptId() {
        return promptId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getUserQuery() {
        return userQuery;
    }

    public String getSelectedCode() {
        return selectedCode;
    }

    public Map<String, Object> getSelectedContext() {
        return selectedContext;
    }
}
