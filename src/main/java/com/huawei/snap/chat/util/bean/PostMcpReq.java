package com.huawei.snap.chat.util.bean;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 内核 MCP 配置请求：一个服务一项
 */
@Data
public class PostMcpReq {
    /**
     * 服务名（配置文件中的 id）
     */
    private String name;

    /**
     * 服务配置
     */
    private Config config;

    /**
     * 服务配置：local 为命令启动，remote 为 URL
     */
    @Data
    public static class Config {
        /**
         * local 或 remote
         */
        private String type;

        /**
         * 命令及参数（local）
         */
        private List<String> command;

        /**
         * 环境变量（local）
         */
        private Map<String, String> environment;

        /**
         * 地址（remote）
         */
        private String url;

        /**
         * 请求头（remote）
         */
        private Map<String, String> headers;

        /**
         * 是否启用
         */
        private boolean enabled;

        /**
         * 超时
         */
        private int timeout;
    }
}
