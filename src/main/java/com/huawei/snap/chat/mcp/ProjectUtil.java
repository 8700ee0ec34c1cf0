/*
 * Chooses a project when the caller has none. It uses the project of the last focused IDE frame,
 * otherwise the first open project, otherwise the IDE's default project.
 */
package com.huawei.snap.chat.mcp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import org.apache.commons.lang3.ArrayUtils;

public final class ProjectUtil {
    public static Project getProject() {
        IdeFrame lastFocusedFrame = IdeFocusManager.getGlobalInstance().getLastFocusedFrame();
        // When a focused frame exists, its project is returned as is, even if the frame reports
        // none; the fallbacks below are not tried in that case.
        if (lastFocusedFrame != null) {
            // 优先获取焦点窗口的项目
            return lastFocusedFrame.getProject();
        } else {
            // 未获取到项目，用第一个打开的项目（如有）
            ProjectManager projectManager = ProjectManager.getInstance();
            if (ProjectManager.getInstance() != null) {
                Project[] projects = projectManager.getOpenProjects();
                // The open-project list is read again for the return; index 0 means that, with two
                // projects open and no focused frame, the one listed first is chosen.
                if (ArrayUtils.isNotEmpty(projects)) {
                    return ProjectManager.getInstance().getOpenProjects()[0];
                }
            }
            // 如果没有用户打开的项目，退回用defaultProject
            return ProjectManager.getInstance().getDefaultProject();
        }
    }

    private ProjectUtil() {

    }
}
