/*
 * Entry point of the platform API, which builds managers on request. It passes the apiReportFormat
 * it was constructed with to the login log line and to the API client manager. The login, client
 * and HCS login managers are new objects on every call, while the IDE manager is the shared
 * singleton.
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
public class BaseToolkitPlatformApi implements ToolkitPlatformApi {
    private static final Logger log = LoggerFactory.getLogger(BaseToolkitPlatformApi.class);
    private final String apiReportFormat;

    public BaseToolkitPlatformApi(String apiReportFormat) {
        this.apiReportFormat = apiReportFormat;
        log.info("BaseToolkitPlatformApi initialized for {}", this.apiReportFormat);
    }

    @Override
    public ToolkitLoginManager getLoginManager() {
        log.info("BaseToolkitLoginManager initialized for {}", this.apiReportFormat);
        return new BaseToolkitLoginManager();
    }

    @Override
    public ToolkitApiClientManager getApiClientManager() {
        return new BaseToolkitApiClientManager(this.apiReportFormat);
    }

    @Override
    public ToolkitIdeManager getIdeManager() {
        return BaseToolkitIdeManager.getInstance();
    }

    @Override
    public ToolkitLoginManager getHcsLoginManager() {
        // HCS login is offered here too; that manager picks between the HCS services by saved
        // state and does not use apiReportFormat.
        return new BaseHcsLoginManager();
    }
}
