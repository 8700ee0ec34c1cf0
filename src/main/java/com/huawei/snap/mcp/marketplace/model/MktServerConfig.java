package com.huawei.snap.mcp.marketplace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * How a marketplace server is started: a local launcher (npx, uvx or docker) or a remote url, each
 * with an "mcpServers" map keyed by manifest id.
 */
@Data
public class MktServerConfig {
    /**
     * Any of the three launchers and the remote entry may be null; check each before use.
     */
    @JSONField(name = "npx")
    private Local npx;

    @JSONField(name = "uvx")
    private Local uvx;

    @JSONField(name = "docker")
    private Local docker;

    @JSONField(name = "remote")
    private Remote remote;

    /**
     * A local launcher
     */
    @Data
    public static class Local {
        /**
         * Launcher-level command, separate from the per-server command in LocalServerConfig.
         */
        @JSONField(name = "command")
        private String command;

        @JSONField(name = "config")
        private LocalConfig config;
    }

    /**
     * mcpServers of a local launcher
     */
    @Data
    public static class LocalConfig {
        /**
         * Keyed by manifest id; one launcher may hold several entries.
         */
        @JSONField(name = "mcpServers")
        private Map<String, LocalServerConfig> mcpServers;
    }

    /**
     * A local server start
     */
    @Data
    public static class LocalServerConfig {
        @JSONField(name = "command")
        private String command;

        @JSONField(name = "args")
        private List<String> args;

        @JSONField(name = "env")
        private Map<String, String> env;

        /**
         * Boxed, so null means the reply gave no timeout.
         */
        @JSONField(name = "timeout")
        private Integer timeout;
    }

    /**
     * A remote server
     */
    @Data
    public static class Remote {
        @JSONField(name = "config")
        private RemoteConfig config;
    }

    /**
     * mcpServers of a remote server
     */
    @Data
    public static class RemoteConfig {
        @JSONField(name = "mcpServers")
        private Map<String, RemoteServerConfig> mcpServers;
    }

    /**
     * A remote server address
     */
    @Data
    public static class RemoteServerConfig {
        @JSONField(name = "url")
        private String url;

        /**
         * Remote entries carry url and type but no command, args or env.
         */
        @JSONField(name = "type")
        private String type;

        @JSONField(name = "timeout")
        private Integer timeout;
    }
}
