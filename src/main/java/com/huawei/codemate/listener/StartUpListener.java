/*
 * Runs once for each opened project as an IDE startup activity and hands that project to the
 * shared CommonStartupActivityLocal routine.
 */
package com.huawei.codemate.listener;

import com.huawei.extension.activity.CommonStartupActivityLocal;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

/**
 * Start up listener
 */
public final class StartUpListener implements StartupActivity {
    @Override
    public void runActivity(Project project) {
        // start common code
        CommonStartupActivityLocal.runActivity(project);
    }
}
