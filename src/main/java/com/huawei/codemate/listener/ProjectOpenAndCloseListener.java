/*
 * Starts the local code search service when a project opens and closes it when the project closes.
 * Start-up is skipped when PluginInfoUtils reports a JetBrains client, but close is called in
 * every case.
 */
package com.huawei.codemate.listener;

import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

public class ProjectOpenAndCloseListener implements ProjectManagerListener {
    @Override
    public void projectOpened(Project project) {
        if (!PluginInfoUtils.isJetbrainsClient()) {
            LocalCodeSearchServiceV2.init(project);
        }
    }

    @Override
    public void projectClosed(Project project) {
        LocalCodeSearchServiceV2.close(project);
    }
}
