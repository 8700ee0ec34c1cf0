package com.huawei.toolkit.api;

/**
 * Toolkit平台API提供了一些能力，包括：IDE能力、API客户端能力，和登录功能
 */
public interface ToolkitPlatformApi {
    /**
     * 获取登录管理
     *
     * @return 获取登录信息
     */
    default ToolkitLoginManager getLoginManager() {
        // Returns null by default, so callers must check before subscribing to login changes.
        return null;
    }

    /**
     * 获取Toolkit提供的API客户端管理
     *
     * @return api客户端
     */
    ToolkitApiClientManager getApiClientManager();

    /**
     * 获取IDE管理
     * @return ide管理
     */
    ToolkitIdeManager getIdeManager();

    /**
     * 获取HCS登录管理
     *
     * @return hcs登录管理器
     */
    ToolkitLoginManager getHcsLoginManager();
}
