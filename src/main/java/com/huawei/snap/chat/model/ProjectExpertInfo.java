/*
 * Pairs a project path with its list of form infos. The fields are public and also have getters
 * and setters, so both routes read and change the same state.
 */
package com.huawei.snap.chat.model;

import java.util.List;

public class ProjectExpertInfo {
    public String projectPath;
    public List<FormInfo> formInfos;

    public String getProjectPath() {
        return projectPath;
    }

    public List<FormInfo> getFormInfos() {
        return formInfos;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public void setFormInfos(List<FormInfo> formInfos) {
        this.formInfos = formInfos;
    }
}
