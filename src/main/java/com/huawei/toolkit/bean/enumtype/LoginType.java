package com.huawei.toolkit.bean.enumtype;

/**
 * 登录类型
 *
 */
public enum LoginType {
    /**
     * Huawei-AK/SK
     */
    HUAWEI_AKSK("Huawei"),

    /**
     * Huawei
     */
    HUAWEI("Huawei"),

    /**
     * Huawei-IAM-认证
     */
    HUAWEI_IAM("Huawei"),

    /**
     * Csdn
     */
    CSDN("Csdn"),

    /**
     * Third
     */
    THIRD("Third"),

    /**
     * Snap引擎
     */
    SNAP_ENGINE("Snap"),

    /**
     * 浏览器
     */
    WEB("WEB");

    /**
     * 平台名称
     */
    private String platformName;

    /**
     * Several constants share one platform name, so HUAWEI_AKSK, HUAWEI and HUAWEI_IAM all report
     * "Huawei"; the platform name cannot tell them apart.
     */
    LoginType(String platformName) {
        this.platformName = platformName;
    }

    /**
     * Get platform name
     *
     * @return platform name
     */
    public String getPlatformName() {
        // Returns the fixed name given to the constant, never null.
        return this.platformName;
    }
}
