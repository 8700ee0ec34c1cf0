/*
 * Application-level network diagnostics contract, fetched from the platform service container by
 * getInstance. Both operations do nothing by default: checkNetworkStatus returns null unless an
 * implementation overrides it.
 */
package com.huawei.snap.chat.service;

import com.huawei.codeelf.common.util.EnvCheckUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

/**
 * NetworkDiagnosticsService
 */
public interface NetworkDiagnosticsService {

    /**
     * getInstance
     *
     * @return NetworkDiagnosticsService
     */
    static NetworkDiagnosticsService getInstance() {
        return ApplicationManager.getApplication().getService(NetworkDiagnosticsService.class);
    }

    /**
     * returnNetworkDiagnostics
     *
     * @param project Project
     */
    default void returnNetworkDiagnostics(Project project) {
    }

    /**
     * checkNetworkStatus
     *
     * @return NetworkStatus
     */
    default EnvCheckUtil.NetworkStatus checkNetworkStatus() {
        return null;
    }
}
