/*
 * Offers one static check of whether MCP mode is enabled, answered entirely by
 * VersionUtil.enableMcpMode.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.codeelf.common.util.VersionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McpMode {
    private static final Logger log = LoggerFactory.getLogger(McpMode.class);

    public static boolean isEnabled() {
        return VersionUtil.enableMcpMode();
    }
}
