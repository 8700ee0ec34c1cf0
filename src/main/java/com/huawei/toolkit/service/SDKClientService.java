/*
 * Builds a new SDK client on every call. getClient uses GLOBAL credentials when the login stream
 * reports a logged-in user, and otherwise builds a client from the endpoint alone.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.SDKClient;
import com.huawei.toolkit.bean.enumtype.CredentialType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDKClientService
 *
 */
public class SDKClientService {
    private static final SDKClientService INSTANCE = new SDKClientService();

    /**
     * 获取实例
     *
     * @return SDKClientService
     */
    public static SDKClientService getInstance() {
        return INSTANCE;
    }

    /**
     * getClientWithCredential
     *
     * @param endpoint APIEndPointURL
     * @param credentialType 认证类型
     * @param apiReportFormat 埋点ApiCaller
     * @return SDK客户端
     */
    public ClientApi getClientWithCredential(String endpoint, CredentialType credentialType,
                                             String apiReportFormat) {
        // Nothing is cached, so each call yields a separate client.
        return new SDKClient(endpoint, credentialType, apiReportFormat);
    }

    /**
     * getClient
     *
     * @param endpoint APIEndPointURL
     * @param apiReportFormat 埋点ApiCaller
     * @return SDK客户端
     */
    public ClientApi getClient(String endpoint, String apiReportFormat) {
        AtomicBoolean isLogin = new AtomicBoolean(false);
        // The flag is read right after subscribing, so only a value delivered during subscribe
        // counts; otherwise the client without credentials is returned.
        LoginService.getInstance().getLoginInfo().take(1)
                .subscribe(loginInfo -> isLogin.set(loginInfo.isLogin()));
        if (isLogin.get()) {
            return getClientWithCredential(endpoint, CredentialType.GLOBAL, apiReportFormat);
        } else {
            return new SDKClient(endpoint);
        }
    }
}
