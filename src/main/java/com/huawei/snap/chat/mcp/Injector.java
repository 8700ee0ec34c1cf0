package com.huawei.snap.chat.mcp;

import com.huawei.snap.chat.mcp.config.AppMcpConfigurationComponent;
import com.huawei.snap.chat.mcp.config.DaggerAppMcpConfigurationComponent;

/**
 * Entry point to the MCP object graph: one Dagger component for the application, so every inject target
 * shares the same configuration source, repository and server registry.
 */
public final class Injector {
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final Injector INSTANCE = new Injector();

    /**
     * Built once; every caller gets this same component.
     */
    private final AppMcpConfigurationComponent appComponent = DaggerAppMcpConfigurationComponent.create();

    private Injector() {
    }

    public static Injector getInstance() {
        return INSTANCE;
    }

    public AppMcpConfigurationComponent getAppComponent() {
        return appComponent;
    }
}
