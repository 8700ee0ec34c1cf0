/*
 * Caches one ObsClient per endpoint. All clients share a configuration with a 30-second socket
 * timeout, a single error retry and an optional proxy. Temporary credentials from LoginService
 * take precedence over AK/SK from AkSkHelper. clearCacheClients drops the cache, so later requests
 * build clients with the current credentials.
 */
package com.huawei.toolkit.service;

import com.huawei.toolkit.bean.TokenInfo;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.ProxyHelper;
import com.huawei.toolkit.notification.LoginNotification;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * OBS客户端服务
 *
 */
public class OBSClientService {
    private static final OBSClientService INSTANCE = new OBSClientService();
    private static final int SOCKET_TIMEOUT = 30000;
    private static final int MAX_ERROR_RETRY = 1;

    private final Map<String, ObsClient> obsClientMap = new ConcurrentHashMap<>();
    /**
     * One configuration object is shared by every client; its endpoint is overwritten each time a
     * new client is built.
     */
    private final ObsConfiguration obsConfig = new ObsConfiguration();

    private OBSClientService() {
        obsConfig.setSocketTimeout(SOCKET_TIMEOUT);
        obsConfig.setMaxErrorRetry(MAX_ERROR_RETRY);
        ProxyHelper.getObsProxy().ifPresent(obsConfig::setHttpProxy);
    }

    /**
     * 获取单例
     *
     * @return 返回类单例
     */
    public static OBSClientService getInstance() {
        return INSTANCE;
    }

    /**
     * 获取obsClient
     *
     * @param endPoint 如果输入为空则返回空
     * @return 若key存储在map中，则返回value；否则当ak sk不为空的时候生成，并返回结果，否则返回空结果
     */
    public Optional<ObsClient> getObsClient(String endPoint) {
        if (StringUtils.isBlank(endPoint)) {
            return Optional.empty();
        }
        // A cached client is returned even if the credentials have since changed, until
        // clearCacheClients runs.
        if (obsClientMap.containsKey(endPoint)) {
            return Optional.ofNullable(obsClientMap.get(endPoint));
        }
        obsConfig.setEndPoint(endPoint);
        // 优先使用登录返回的临时AKSK信息获取OBSClient实例
        TokenInfo tokenInfo = LoginService.getInstance().getTokenInfo();
        if (ObjectUtils.isNotEmpty(tokenInfo)) {
            ObsClient obsClient = new ObsClient(tokenInfo.getAccess(), tokenInfo.getSecret(),
                    tokenInfo.getSecurityToken(), obsConfig);
            obsClientMap.put(endPoint, obsClient);
            return Optional.of(obsClient);
        }
        // Without a login token, both AK and SK must be non-blank; otherwise the user is prompted
        // to reset them and nothing is cached.
        if (StringUtils.isAnyBlank(AkSkHelper.getAccessKeyId(), AkSkHelper.getSecretAccessKey())) {
            LoginNotification.showResetAkSkMessage("The AK/SK is empty.");
            return Optional.empty();
        }
        ObsClient obsClient = new ObsClient(AkSkHelper.getAccessKeyId(), AkSkHelper.getSecretAccessKey(), obsConfig);
        obsClientMap.put(endPoint, obsClient);
        return Optional.of(obsClient);
    }

    public void clearCacheClients() {
        obsClientMap.clear();
    }
}
