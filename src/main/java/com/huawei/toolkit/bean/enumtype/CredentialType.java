package com.huawei.toolkit.bean.enumtype;

/**
 * 凭证类型
 *
 */
public enum CredentialType {
    /**
     * 全局凭证
     */
    GLOBAL,

    /**
     * 基础凭证
     */
    BASIC
}
