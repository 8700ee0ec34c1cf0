/*
 * HTTP client for HCS endpoints that builds the request held in the inherited requestBuilder and
 * sends it in one of two ways: signed with a credential from CommonUtil.initHcsCredential, or with
 * an X-Auth-Token header from whichever login service HcsToolkitLoginState prefers. Both paths
 * turn an SdkException into a null result, first handing it to the error consumer if one is given;
 * the no-argument overloads pass none.
 */
package com.huawei.toolkit.bean;

import com.huawei.toolkit.bean.enumtype.CredentialType;
import com.huawei.toolkit.service.HcsService;
import com.huawei.toolkit.service.HcsThirdService;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpRequest;
import com.huaweicloud.sdk.core.http.HttpResponse;

import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;

/**
 * HCS HTTP客户端
 */
public class HcsClient extends SDKClient {
    private static final String X_AUTH_TOKEN = "X-Auth-Token";

    /**
     * 构造HcsClient对象
     *
     * @param endpoint            后端接口地址
     * @param apiReportStatusList 类型
     */
    public HcsClient(String endpoint, String apiReportStatusList) {
        // The two-argument form fixes the credential type to GLOBAL; the one-argument form leaves
        // that choice to the superclass.
        super(endpoint, CredentialType.GLOBAL, apiReportStatusList);
    }

    /**
     * 构造HcsClient对象
     *
     * @param endpoint 后端接口地址
     */
    public HcsClient(String endpoint) {
        super(endpoint);
    }

    /**
     * HTTP接口调用
     *
     * @return 返回HttpResponse
     */
    @Override
    public HttpResponse syncInvokeHttp() {
        return syncInvokeHttp(null);
    }

    /**
     * HTTP接口调用
     *
     * @param errorConsumer 异常捕捉接口
     * @return 返回HttpResponse
     */
    @Override
    public HttpResponse syncInvokeHttp(Consumer<SdkException> errorConsumer) {
        try {
            HttpRequest httpRequest = requestBuilder.build();
            // Any SdkException from building or sending lands below; other exceptions propagate to
            // the caller.
            return sendRequest(httpRequest, CommonUtil.initHcsCredential(credentialType));
        } catch (SdkException sdkException) {
            if (ObjectUtils.isNotEmpty(errorConsumer)) {
                errorConsumer.accept(sdkException);
            }
        }
        return null;
    }

    /**
     * HTTP接口调用
     *
     * @return 返回HttpResponse
     */
    @Override
    public HttpResponse syncInvokeHttpWithToken() {
        return syncInvokeHttpWithToken(null);
    }

    /**
     * HTTP接口调用
     *
     * @param errorConsumer 异常捕捉接口
     * @return 返回HttpResponse
     */
    @Override
    public HttpResponse syncInvokeHttpWithToken(Consumer<SdkException> errorConsumer) {
        try {
            String token;
            // The third-party token is used when the saved state prefers it, otherwise the
            // standard service token; the preference is read on every call.
            if (HcsToolkitLoginState.getInstance().isUseThirdFirst()) {
                token = HcsThirdService.getInstance().getAuthToken();
            } else {
                token = HcsService.getInstance().getAuthToken();
            }
            // isNotEmpty rejects both null and "", so without a token the request goes out with no
            // auth header at all.
            if (ObjectUtils.isNotEmpty(token)) {
                // 初始化添加token
                addHeader(X_AUTH_TOKEN, token);
            }
            // Built after the header is added, so the token is part of this request; the null
            // credential below leaves the header as the only authentication.
            HttpRequest httpRequest = requestBuilder.build();
            return sendRequest(httpRequest, null);
        } catch (SdkException sdkException) {
            if (ObjectUtils.isNotEmpty(errorConsumer)) {
                errorConsumer.accept(sdkException);
            }
        }
        return null;
    }
}
