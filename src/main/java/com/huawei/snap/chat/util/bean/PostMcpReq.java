package com.huawei.snap.chat.util.bean;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 下发给 kernel /cag/mcp/refresh 的 MCP 服务配置
 */
@Data
public class PostMcpReq {
    /**
     * 服务名（配置 id）
     */
    private String name;

    /**
     * 服务配置
     */
    private Config config;

    /**
     * MCP 服务配置：本地（command/environment）或远程（url/headers）
     */
    @Data
    public static class Config {
        /**
         * local 或 remote
         */
        private String type;

        /**
         * 本地服务命令及参数
         */
        private List<String> command;

        /**
         * 本地服务环境变量
         */
        private Map<String, String> environment;

        /**
         * 远程服务地址
         */
        private String url;

        /**
         * 远程服务请求头
         */
        private Map<String, String> headers;

        /**
         * 是否启用
         */
        private Boolean enabled;

        /**
         * 超时（秒）
         */
        private Integer timeout;
    }
}
