/*
 * HCS variant of the platform API entry. Each call builds a new client manager carrying the
 * apiReportFormat, or a new BaseHcsLoginManager. getLoginManager is not overridden here, so its
 * behavior comes from the ToolkitPlatformApi interface.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitApiClientManager;
import com.huawei.toolkit.api.ToolkitIdeManager;
import com.huawei.toolkit.api.ToolkitLoginManager;
import com.huawei.toolkit.api.ToolkitPlatformApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台API入口的基础实现
 *
 */
public class HcsBaseToolkitPlatformApi implements ToolkitPlatformApi {
    private static final Logger log = LoggerFactory.getLogger(HcsBaseToolkitPlatformApi.class);
    private final String apiReportFormat;

    public HcsBaseToolkitPlatformApi(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
        log.info("HcsBaseToolkitPlatformApi initialized for {}", this.apiReportFormat);
    }

    @Override
    public ToolkitApiClientManager getApiClientManager() {
        return new HcsBaseToolkitApiClientManager(this.apiReportFormat);
    }

    @Override
    public ToolkitIdeManager getIdeManager() {
        // This is the same singleton that BaseToolkitPlatformApi returns, so both plugin variants
        // share locale lookup and notification group creation.
        return BaseToolkitIdeManager.getInstance();
    }

    @Override
    public ToolkitLoginManager getHcsLoginManager() {
        log.info("BaseHcsLoginManager initialized for {}", this.apiReportFormat);
        return new BaseHcsLoginManager();
    }
}
