/*
 * Collects the parts used to build a prompt: context files, a context snippet, reference and
 * function context strings, and the requirement text. No field is initialized, so every getter
 * returns null until its setter is called, and callers must handle a missing list or snippet.
 */
package com.huawei.snap.chat.model;

import java.util.List;

public class PromptElementRequest {
    /**
     * The setter keeps the caller's list reference, so later changes to that list show through
     * getContextFileList.
     */
    private List<ContextFile> contextFileList;
    private ContextSnippet contextSnippet;
    private String referenceContext;
    private String functionContext;
    private String requirement;

    public List<ContextFile> getContextFileList() {
        return contextFileList;
    }

    public ContextSnippet getContextSnippet() {
        return contextSnippet;
    }

    public String getReferenceContext() {
        return referenceContext;
    }

    public String getFunctionContext() {
        return functionContext;
    }

    public String getRequirement() {
        return requirement;
    }

    public void setContextFileList(List<ContextFile> contextFileList) {
        this.contextFileList = contextFileList;
    }

    public void setContextSnippet(ContextSnippet contextSnippet) {
        this.contextSnippet = contextSnippet;
    }

    public void setReferenceContext(String referenceContext) {
        this.referenceContext = referenceContext;
    }

    public void setFunctionContext(String functionContext) {
        this.functionContext = functionContext;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }
}
