/*
 * Starts the plugin's local services after a project opens. This happens only when the local
 * PromptMaster service is enabled and no plugin with the fixed PromptMaster Java id is installed.
 * In that case it starts the base and jar update tasks, checks the jar for the project and records
 * the plugin version, in that order.
 */
package com.huawei.extension.activity;

import com.huawei.codemate.localcore.extension.PromptMasterLocalService;
import com.huawei.extension.service.BaseUpdateServiceLocal;
import com.huawei.extension.service.DottingServiceLocal;
import com.huawei.extension.service.JarUpdateServiceLocal;
import com.huawei.extension.utils.ExtensionUtil;
import com.huawei.extension.utils.Log;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * After project started.
 *
 */
public class CommonStartupActivityLocal {
    public static void runActivity(@NotNull Project project) {
        Log.info("[CommonStartupActivity] Run activity.");
        if (PromptMasterLocalService.isEnable()
            && ExtensionUtil.getPlugin("com.huawei.common.promptmaster.java") == null) {
            BaseUpdateServiceLocal.getInstance().startUpdateBaseTask();
            JarUpdateServiceLocal.getInstance().startUpdateJarTask();
            JarUpdateServiceLocal.getInstance().initCheck(project);
            DottingServiceLocal.getInstance().dotPluginVersion();
        } else if (PromptMasterLocalService.isEnable()) {
            Log.info("[CommonStartupActivity] user has installed Prompt Master.");
        }
    }
}
