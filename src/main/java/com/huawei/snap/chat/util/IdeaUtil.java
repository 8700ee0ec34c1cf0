/*
 * Finds the project that should receive an action, preferring the one holding keyboard focus and
 * falling back to the first open project.
 */
package com.huawei.snap.chat.util;

import com.intellij.ide.impl.DataManagerImpl;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdeaUtil {
    private static final Logger log = LoggerFactory.getLogger(IdeaUtil.class);

    public static Project getCurrentProject() {
        try {
            // Waits at most 1000 ms for the focus data context. A timeout or any other failure is
            // caught below and the code falls back to the open project list.
            DataContext dataContext = new DataManagerImpl().getDataContextFromFocusAsync().blockingGet(1000);
            Project project = CommonDataKeys.PROJECT.getData(dataContext);
            if (project != null) {
                return project;
            }
        } catch (Exception exception) {
            log.info("getCurrentProject error {}", exception.getMessage());
        }
        // Reached when the focused context has no project or the lookup threw.
        return ProjectManager.getInstance().getOpenProjects()[0];
    }
}
