/*
 * Immutable holder pairing an xlContext string with a workspace file path, both set once by the
 * constructor and only read afterwards.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

public class WorkSpaceContext {
    private String xlContext;
    private String workspaceFilePath;

    public WorkSpaceContext(String xlContext, String workspaceFilePath) {
        this.xlContext = xlContext;
        this.workspaceFilePath = workspaceFilePath;
    }

    public String getXlContext() {
        return xlContext;
    }

    public String getWorkspaceFilePath() {
        return workspaceFilePath;
    }
}
