/*
 * Holds one tenant's routing entry, bound to JSON keys by fastjson, with getters and setters
 * generated by Lombok.
 */
package com.huawei.codeelf.common.model.language;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Getter;
import lombok.Setter;

/**
 * The JSON key "type" is read into the int userRoutingEnv, so an absent key leaves it 0.
 */
@Getter
@Setter
public class BetaConfig {
    /**
     * 租户的区域
     */
    @JSONField(name = "area")
    private String area;

    /**
     * 租户被分配到的引擎域名
     */
    @JSONField(name = "host")
    private String host;

    /**
     * 租户的请求路由的环境。
     */
    @JSONField(name = "type")
    private int userRoutingEnv;

    @JSONField(name = "service")
    private String service;
}
