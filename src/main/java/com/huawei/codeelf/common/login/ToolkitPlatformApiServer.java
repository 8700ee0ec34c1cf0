/*
 * Keeps one ToolkitPlatformApi reference in an application-level service, so code that sets it and
 * code that reads it share the same instance. The getter returns null until the setter has been
 * called.
 */
package com.huawei.codeelf.common.login;

import com.huawei.toolkit.api.ToolkitPlatformApi;
import com.intellij.openapi.application.ApplicationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ToolkitPlatformApiServer {
    private static final Logger log = LoggerFactory.getLogger(ToolkitPlatformApiServer.class);
    private ToolkitPlatformApi toolkitPlatformApi;

    public ToolkitPlatformApiServer() {
        log.info("ToolkitPlatformApiServer init");
    }

    /**
     * Resolves the instance through the application's service container rather than by
     * constructing it.
     */
    public static ToolkitPlatformApiServer getInstance()  {
        return ApplicationManager.getApplication().getService(ToolkitPlatformApiServer.class);
    }

    public void setToolkitPlatformApi(ToolkitPlatformApi toolkitPlatformApi) {
        this.toolkitPlatformApi = toolkitPlatformApi;
    }

    public ToolkitPlatformApi getToolkitPlatformApi() {
        return toolkitPlatformApi;
    }
}
