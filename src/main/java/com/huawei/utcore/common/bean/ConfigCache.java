/*
 * Holds the chosen test and mock framework names; Lombok generates the accessors.
 */
package com.huawei.utcore.common.bean;

import lombok.Data;

/**
 * 测试框架与Mock框架配置缓存
 *
 */
@Data
public class ConfigCache {
    private String testFramework;

    private String mockFramework;
}
