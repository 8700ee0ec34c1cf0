/*
 * Carries the inputs of one doJarExtract call of AbstractExtensionService as a plain mutable bean:
 * every field starts null and is filled only through its setter, which stores the value without
 * checks, so a jar reading it must allow for any field left unset.
 */
package com.huawei.extension.model;

import com.huawei.codemate.localcore.extension.ExtensionRequest;
import com.huawei.codemate.localcore.extension.request.ExtensionPostprocessRequest;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

/**
 * What an extension jar gets for one pre- or postprocess request.
 */
public class CommonExtractCondition {
    private Project project;

    private Editor editor;

    private String triggerType;

    /**
     * The jar being called; its localPath is set only once the jar is on disk, and JarInfo
     * equality ignores that path.
     */
    private JarInfo jarInfo;

    /**
     * Kept apart from the two postprocess requests below, which share one type; each getter
     * returns the very object last passed to its setter.
     */
    private ExtensionRequest request;

    private ExtensionPostprocessRequest postprocessStreamRequest;

    private ExtensionPostprocessRequest postprocessAfterStreamRequest;

    /**
     * Holds a single model id; null until setRouteInfo is called.
     */
    private RouteInfo routeInfo;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Editor getEditor() {
        return editor;
    }

    public void setEditor(Editor editor) {
        this.editor = editor;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public JarInfo getJarInfo() {
        return jarInfo;
    }

    public void setJarInfo(JarInfo jarInfo) {
        this.jarInfo = jarInfo;
    }

    public ExtensionRequest getRequest() {
        return request;
    }

    public void setRequest(ExtensionRequest request) {
        this.request = request;
    }

    public ExtensionPostprocessRequest getPostprocessStreamRequest() {
        return postprocessStreamRequest;
    }

    public void setPostprocessStreamRequest(ExtensionPostprocessRequest postprocessStreamRequest) {
        this.postprocessStreamRequest = postprocessStreamRequest;
    }

    public ExtensionPostprocessRequest getPostprocessAfterStreamRequest() {
        return postprocessAfterStreamRequest;
    }

    public void setPostprocessAfterStreamRequest(ExtensionPostprocessRequest postprocessAfterStreamRequest) {
        this.postprocessAfterStreamRequest = postprocessAfterStreamRequest;
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    public void setRouteInfo(RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }
}
