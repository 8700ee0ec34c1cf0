/*
 * Carries the input for an extension's postprocess hooks: the task, a parameter map, the text to
 * process, and the IntelliJ project and editor. The constructor fills in the calling plugin's id
 * and version itself from IDEUtils, so callers pass only the data for each call.
 */
package com.huawei.codemate.localcore.extension.request;

import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.localcore.common.utils.IDEUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;

public class ExtensionPostprocessRequest {
    private static final String version = "1.0";

    private final String pluginId;
    private final String pluginVersion;

    private final ExtensionTask task;
    private Map<String, Object> parameters;
    private String contentToProcess;

    private Project project;
    private Editor editor;

    /**
     * The parameters map is stored as the reference given, so later changes the caller makes to it
     * show through getParameters.
     */
    public ExtensionPostprocessRequest(ExtensionTask task, Map<String, Object> parameters, String contentToProcess, Project project, Editor editor) {
        // The plugin id and version are read once here; the request keeps those values for its
        // whole life.
        this.pluginId = IDEUtils.getPluginId();
        this.pluginVersion = IDEUtils.getPluginVersion();
        this.task = task;
        this.parameters = parameters;
        this.contentToProcess = contentToProcess;
        this.project = project;
        this.editor = editor;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public ExtensionTask getTask() {
        return task;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getContentToProcess() {
        return contentToProcess;
    }

    public Project getProject() {
        return project;
    }

    public Editor getEditor() {
        return editor;
    }
}
