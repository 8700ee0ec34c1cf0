package com.huawei.codeelf.common.statusbar;

/**
 * PluginStatus
 */
public enum PluginStatus {
    /**
     * Plugin login status
     */
    LOGIN,

    /**
     * Plugin logout status
     */
    LOGOUT,

    /**
     * Plugin disable status
     */
    DISABLE,

    /**
     * Login in progress
     */
    IN_LOGIN_PROGRESS
}
