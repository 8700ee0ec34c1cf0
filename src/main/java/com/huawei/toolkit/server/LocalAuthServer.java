/*
 * Keeps one process-wide object holding a login context and a local HTTP server. initLoginContext
 * builds a fresh context from a DPoP key pair and a PKCE pair and stores it on the instance.
 * stopServer shuts the server down.
 */
package com.huawei.toolkit.server;

import com.huawei.toolkit.bean.login.DPOPKeyPair;
import com.huawei.toolkit.bean.login.LoginContext;
import com.huawei.toolkit.bean.login.PKCEPair;
import com.huawei.toolkit.util.DPoPKeyGenerator;
import com.huawei.toolkit.util.PKCEGeneratorUtil;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单例的本地授权服务
 */
public class LocalAuthServer {
    public static final String CALLBACK_PATH = "/oauth/callback";

    private static final Logger logger = LoggerFactory.getLogger(LocalAuthServer.class);

    private static LocalAuthServer instance;

    private LoginContext loginContext;

    private HttpServer httpServer;

    private LocalAuthServer() {
    }

    /**
     * 获取LocalAuthServer单例实例
     *
     * @return LocalAuthServer 的实例
     */
    public static synchronized LocalAuthServer getInstance() {
        // The instance is created on first request; synchronized keeps concurrent first callers
        // from creating two.
        if (instance == null) {
            instance = new LocalAuthServer();
        }
        return instance;
    }

    /**
     * 初始化登录上下文
     *
     * @return 新建的LoginContext实例
     * @throws Exception 如果生成DPoP失败则抛出异常
     */
    public LoginContext initLoginContext() throws Exception {
        // 生成 DPoP 和 PKCE 参数
        final DPOPKeyPair dpopKeyPair = DPoPKeyGenerator.generateDpopKeyPair();
        // A failed key generation stops the flow here, before any PKCE pair is made or the stored
        // context changes.
        if (dpopKeyPair == null) {
            logger.error("Generate DPoP key pair failed.");
            throw new Exception("generateDpopKeyPair failed");
        }
        final PKCEPair pkcePair = PKCEGeneratorUtil.generate();
        // Each call replaces the stored context, so only the latest one is kept.
        loginContext = new LoginContext(pkcePair, dpopKeyPair);
        return loginContext;
    }

    /**
     * 关闭本地授权服务
     */
    public void stopServer() {
        if (httpServer != null) {
            // A delay of 0 tells HttpServer.stop not to wait for open exchanges to finish.
            httpServer.stop(0);
            // Clearing the reference makes a second stopServer call a no-op.
            httpServer = null;
        }
    }
}
