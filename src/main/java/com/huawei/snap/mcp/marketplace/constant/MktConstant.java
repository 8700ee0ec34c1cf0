package com.huawei.snap.mcp.marketplace.constant;

/**
 * 插件市场常量池
 *
 */
public class MktConstant {
    /**
     * CodeMate插件标签
     */
    public static final Integer MCP_SERVER_TAG_CODEMATE = 100;

    /**
     * MCP插件存储路径
     */
    public static final String MCP_DIR_NAME = "mcp";

    /**
     * MCP插件配置文件名
     */
    public static final String MCP_SETTING_FILE_NAME = "mcp_settings.json";

    /**
     * 远程MCP插件名称
     */
    public static final String SOURCE_CODEMATE = "CodeMate";

    /**
     * 错误响应
     */
    public static final String ERROR = "error";
}
