/*
 * HttpConfig extended with a no-proxy list; Lombok generates accessors and an equals that also
 * compares inherited state.
 */
package com.huawei.toolkit.bean;

import com.huaweicloud.sdk.core.http.HttpConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 插件HTTP代理
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PluginHttpProxy extends HttpConfig {
    private String httpProxyNoProxyFor = "";

    @Override
    public String toString() {
        // Prints only the added field, not the inherited proxy settings.
        return "PluginHttpProxy(httpProxyNoProxyFor="
            + this.getHttpProxyNoProxyFor()
            + ")";
    }
}
