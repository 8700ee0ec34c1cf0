package com.huawei.toolkit.api;

/**
 * 各插件需要依赖ToolkitPlatformApiExtensionPoint来获取对应插件的登录，HTTP客户端等信息
 */
public interface ToolkitPlatformApiExtensionPoint {
    /**
     * 初始化
     *
     * @param api API平台
     */
    void init(ToolkitPlatformApi api);
}
