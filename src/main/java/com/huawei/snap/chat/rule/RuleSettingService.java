/*
 * Declares the application-level operations for adding, updating, deleting and taking offline user
 * rules (FormInfo records) per project, and for merging a user list with cloud data; getInstance
 * returns the implementation registered with the IntelliJ application service container.
 */
package com.huawei.snap.chat.rule;

import com.huawei.snap.chat.model.FormInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RuleSettingService {
    @NotNull
    static RuleSettingService getInstance() {
        return ApplicationManager.getApplication().getService(RuleSettingService.class);
    }

    void addUserRule(FormInfo formInfo, Project project);

    List<FormInfo> getCloudUserInfo(List<FormInfo> userList, Project project);

    void updateUserRule(FormInfo formInfo, Project project);

    void deleteUserRule(String id, Project project);

    boolean offlineUserRule(String id, Project project);
}
