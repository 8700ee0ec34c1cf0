/*
 * Startup activity that runs when a project opens and is allowed to run during indexing. It sets
 * up notification groups, migrates stored settings once, and then starts automatic login. The
 * plugin flavor flag picks the login path: LoginService alone, or both HCS services.
 */
package com.huawei.toolkit.listener;

import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.notification.NotificationGroups;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoginInit 自动登陆和升级
 *
 */
public class LoginInit implements StartupActivity.DumbAware {
    private static final Logger log = LoggerFactory.getLogger(LoginInit.class);

    @Override
    public void runActivity(@NotNull Project project) {
        log.info("Start auto login by LoginInit");
        // Runs before both the migration and the auto login, so they start with notification
        // groups already set up.
        NotificationGroups.init();
        refreshToolkitSettings();

        if (!CommonConstants.IS_PLUGIN_HCS) {
            LoginService.getInstance().autoLogin();
        } else {
            // In HCS mode both services auto-login one after the other, regular first and then
            // third-party; the useThirdFirst flag is not consulted here.
            HcsService.getInstance().autoLogin();
            HcsThirdService.getInstance().autoLogin();
        }
    }

    private void refreshToolkitSettings() {
        // The migrated flag is set only after dataMigration returns, so a run that throws is tried
        // again at the next startup.
        if (!HcsToolkitLoginState.getInstance().isDataMigration()) {
            HcsHelper.dataMigration();
            HcsToolkitLoginState.getInstance().setDataMigration(true);
        }
    }
}
