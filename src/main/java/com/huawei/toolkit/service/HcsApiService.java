/*
 * Makes the HTTP calls of an HCS third-party login: fetching a login redirect URL, getting a
 * ticket, getting a token for that ticket, and renewing a token. Each call builds an HcsClient
 * against a CommonConstants URL template filled with a domain. The login-URL call uses the domain
 * argument; the others use the domain held in HcsToolkitLoginState. Each sends its request
 * synchronously and turns an empty response, an unexpected status or an SdkException into "" or
 * null instead of throwing. Callers must check for those values, and for the error-code cases
 * noted on the token methods.
 */
package com.huawei.toolkit.service;

import com.google.gson.Gson;
import com.huawei.toolkit.api.domain.ClientApi;
import com.huawei.toolkit.bean.HcsClient;
import com.huawei.toolkit.bean.HcsThirdTicketResponse;
import com.huawei.toolkit.constants.CommonConstants;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;
import com.huaweicloud.sdk.core.exception.SdkException;
import com.huaweicloud.sdk.core.http.HttpMethod;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.huaweicloud.sdk.iam.v3.model.KeystoneCreateUserTokenByPasswordResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCS API服务类
 *
 */
public class HcsApiService {
    private static final Logger log = LoggerFactory.getLogger(HcsApiService.class);
    private static final String DOMAIN_SPLITTER = ":";
    private static final HcsApiService INSTANCE = new HcsApiService();

    /**
     * The login-URL request counts as successful only on status 310, not 200.
     */
    private static final int HCS_THIRD_LOGIN_SUCCESS_CODE = 310;
    /**
     * Response header the login redirect URL is read from.
     */
    private static final String HCS_THIRD_LOGIN_HEADER_KEY = "hw-idp-redirect";
    /**
     * Query key for the third-party user name, sent by both the login-URL and ticket requests.
     */
    private static final String HCS_THIRD_GET_TICKET_KEY = "user_name";
    private static final String HCS_THIRD_GET_TICKET_DOMAIN_KEY = "domain_name";
    private static final String HCS_THIRD_PROVIDER_ID = "provider_id";
    private static final Gson GSON = new Gson();

    public static HcsApiService getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs provider_id and user_name as query parameters and returns the redirect header's value.
     * Returns "" on an empty response, any status other than 310, or an SdkException.
     */
    public String getHcsThirdLoginUrl(String domain, String providerId) {
        final HcsClient client = new HcsClient(String.format(CommonConstants.HCS_THIRD_GET_LOGIN, domain));
        client.withMethod(HttpMethod.POST);
        final LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<String, List<String>>();
        // computeIfAbsent makes one list per key, and each key gets a single value. The
        // LinkedHashMap keeps provider_id ahead of user_name.
        queryParams.computeIfAbsent(HCS_THIRD_PROVIDER_ID, k -> new ArrayList<>()).add(providerId);
        queryParams.computeIfAbsent(HCS_THIRD_GET_TICKET_KEY, k -> new ArrayList<>())
            .add(HcsHelper.getThirdName());
        client.addQueryParams(queryParams);
        try {
            final HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return "";
            }
            if (response.getStatusCode() != HCS_THIRD_LOGIN_SUCCESS_CODE) {
                log.error("get login url error: {}", response.getBodyAsString());
                return "";
            }
            return response.getHeader(HCS_THIRD_LOGIN_HEADER_KEY);
        } catch (SdkException ex) {
            return "";
        }
    }

    /**
     * GETs a ticket for the current user and tenant names. Returns null unless the status is 200
     * and the body converts to HcsThirdTicketResponse.
     */
    public HcsThirdTicketResponse getHcsThirdTicket(String token) {
        final String url =
            String.format(CommonConstants.HCS_THIRD_GET_TICKET, HcsToolkitLoginState.getInstance().getHcsDomain());
        final ClientApi client = new HcsClient(url).withMethod(HttpMethod.GET);
        final LinkedHashMap<String, List<String>> queryParams = new LinkedHashMap<String, List<String>>();
        queryParams.computeIfAbsent(HCS_THIRD_GET_TICKET_KEY, k -> new ArrayList<>())
            .add(HcsHelper.getThirdName());
        queryParams
            .computeIfAbsent(HCS_THIRD_GET_TICKET_DOMAIN_KEY, k -> new ArrayList<>())
            .add(HcsHelper.getThirdTenantName());
        client.addQueryParams(queryParams);
        // A null or empty token sends the request without the X-Subject-Token header.
        if (StringUtils.isNotEmpty(token)) {
            client.addHeader("X-Subject-Token", token);
        }
        try {
            final HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return null;
            }
            if (response.getStatusCode() != 200) {
                log.error("get ticket error: {}", response.getBodyAsString());
                return null;
            }
            // covertToBean yields an Optional, and an empty one (a body that won't convert)
            // becomes null.
            return CommonUtil.covertToBean(response.getBodyAsString(), HcsThirdTicketResponse.class)
                .orElse(null);
        } catch (SdkException ex) {
            return null;
        }
    }

    /**
     * POSTs the ticket as the JSON body {"ticket": ...}, with the token header added only when the
     * token is non-empty, and returns the raw response.
     */
    public HttpResponse getHcsThirdToken(String ticket, String token) {
        final String url = String.format(CommonConstants.HCS_THIRD_GET_TOKEN, HcsToolkitLoginState.getInstance().getHcsDomain());
        final ClientApi client = new HcsClient(url).withMethod(HttpMethod.POST);
        final Map<String, Object> body = new HashMap<>();
        body.put("ticket", ticket);
        client.withBodyAsString(GSON.toJson(body));
        if (StringUtils.isNotEmpty(token)) {
            client.addHeader("X-Subject-Token", token);
        }
        try {
            final HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return null;
            }
            // A 200 response is returned as it is; the body is read only on the error path.
            if (response.getStatusCode() == 200) {
                return response;
            }

            final String responseBody = response.getBodyAsString();
            log.error("get token error: {}", responseBody);

            // 错误码AUTH.9022时仍返回响应
            if (!responseBody.contains("AUTH.9022")) {
                // A non-200 response mentioning AUTH.9022 is still returned, so a non-null result
                // does not by itself mean success. Callers must check its status code.
                return null;
            }
            return response;
        } catch (SdkException ex) {
            return null;
        }
    }

    /**
     * Renews a token with a securitytoken identity and expects 201. The new token is returned in
     * XSubjectToken, or an error code is returned in its place.
     */
    public KeystoneCreateUserTokenByPasswordResponse renewHcsThirdToken(String token) {
        final String url =
                String.format(CommonConstants.HCS_THIRD_RENEW_TOKEN, HcsToolkitLoginState.getInstance().getHcsDomain());
        final ClientApi client = new HcsClient(url).withMethod(HttpMethod.POST);
        final String token_payload = "{\"auth\":{\"identity\":{\"methods\":[\"securitytoken\"],\"token\":{\"id\":\"%s\"}}}}";
        // The token fills the %s placeholder as the identity's token id. Example: token t1 yields
        // ..."token":{"id":"t1"}....
        client.withBodyAsString(String.format(token_payload, token));

        try {
            final HttpResponse response = client.syncInvokeHttp();
            if (ObjectUtils.isEmpty(response)) {
                return null;
            }
            if (response.getStatusCode() != 201) {
                final String responseBody = response.getBodyAsString();

                log.error("renew token error: {} status code: {}", response.getBodyAsString(), response.getStatusCode());
                // Callers must compare the returned token with "AUTH.3006" and "AUTH.7002" before
                // using it. Any other non-201 body yields null.
                if (StringUtils.isNotEmpty(responseBody) && responseBody.contains("AUTH.3006")) {
                    // 以错误码作为token返回
                    final KeystoneCreateUserTokenByPasswordResponse resp = new KeystoneCreateUserTokenByPasswordResponse();
                    resp.setXSubjectToken("AUTH.3006");
                    return resp;
                } else if (StringUtils.isNotEmpty(responseBody) && responseBody.contains("AUTH.7002")) {
                    final KeystoneCreateUserTokenByPasswordResponse resp = new KeystoneCreateUserTokenByPasswordResponse();
                    resp.setXSubjectToken("AUTH.7002");
                    return resp;
                } else {
                    return null;
                }
            }

            final KeystoneCreateUserTokenByPasswordResponse resp = CommonUtil.covertToBean(response.getBodyAsString(), KeystoneCreateUserTokenByPasswordResponse.class)
                    .orElse(null);
            // A 201 whose body does not convert gives null, even though the request itself
            // succeeded.
            if (ObjectUtils.isEmpty(resp)) {
                log.info(
                        "Fail to renew user token information for HCS federal from {}.", CommonConstants.HCS_THIRD_RENEW_TOKEN);
                return null;
            }
            // The renewed token comes from the X-Subject-Token response header, set after parsing
            // the body.
            resp.setXSubjectToken(response.getHeader("X-Subject-Token"));
            return resp;
        } catch (SdkException ex) {
            return null;
        }
    }
}
