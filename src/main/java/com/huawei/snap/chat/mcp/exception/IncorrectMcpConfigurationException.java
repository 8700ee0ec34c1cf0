/*
 * Checked exception for an unusable MCP configuration, whose message comes from the localized
 * bundle.
 */
package com.huawei.snap.chat.mcp.exception;

import com.huawei.codeelf.common.i18n.I18nBundle;

public class IncorrectMcpConfigurationException extends Exception {
    public IncorrectMcpConfigurationException() {
        super(I18nBundle.message("mcp.exception.incorrect.config"));
    }
}
