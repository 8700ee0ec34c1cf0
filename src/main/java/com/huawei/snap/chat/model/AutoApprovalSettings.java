/*
 * Groups the master auto-approval switch, the per-action permissions in ActionInfo and a cap on
 * requests; getDefaultAutoApprovalSettings builds the starting configuration.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 自动审批设置
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class AutoApprovalSettings {
    // 自动审批开关
    private boolean enabled;

    // 自动审批的action配置
    private ActionInfo actions;

    // 自动审批的请求数限制
    private int maxRequests;

    public static AutoApprovalSettings getDefaultAutoApprovalSettings() {
        AutoApprovalSettings autoApprovalSettings = new AutoApprovalSettings();
        autoApprovalSettings.setEnabled(false);
        autoApprovalSettings.setMaxRequests(20);
        ActionInfo actionInfo = new ActionInfo();
        actionInfo.setReadFiles(true);
        actionInfo.setEditFiles(false);
        actionInfo.setMcpServers(false);
        actionInfo.setExecuteCommand(false);
        actionInfo.setSandboxCommand(false);
        actionInfo.setUpdateTodoList(true);
        actionInfo.setTask(true);
        actionInfo.setAutoAccept(false);
        actionInfo.setListSkills(false);
        actionInfo.setGetErrorMessage(false);
        actionInfo.setCoverageAnalysis(false);
        actionInfo.setDotfile(false);
        actionInfo.setExternal_directory_read(true);
        actionInfo.setExternal_directory_write(false);
        actionInfo.setOpenBrowserInIDE(true);
        actionInfo.setWebfetch(true);
        autoApprovalSettings.setActions(actionInfo);
        return autoApprovalSettings;
    }
}
