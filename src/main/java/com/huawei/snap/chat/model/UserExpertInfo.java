/*
 * Carries a project path and a state value for a user's expert agent, through plain setters and
 * getters. The fields are also public, so either route reads or writes the same values.
 */
package com.huawei.snap.chat.model;

/**
 * 获取用户专家智能体信息类
 */
public class UserExpertInfo {
    public String projectPath;
    public String stateValue;

    public String getProjectPath() {
        return projectPath;
    }

    public String getStateValue() {
        return stateValue;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public void setStateValue(String stateValue) {
        this.stateValue = stateValue;
    }
}
