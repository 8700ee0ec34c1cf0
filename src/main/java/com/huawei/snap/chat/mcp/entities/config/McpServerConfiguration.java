package com.huawei.snap.chat.mcp.entities.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.util.JsonUtil;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * One server entry of mcp_settings.json. The entry's key in "mcpServers" is its id; a command makes it a
 * local (stdio) server, a url a remote one (SSE or streamable HTTP by its type).
 */
@Data
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class McpServerConfiguration {
    /**
     * Key of the entry in the settings file, so not written inside the entry
     */
    @JsonIgnore
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("description")
    private String description;

    @JsonProperty("iconUrl")
    private String iconUrl;

    @JsonProperty("aliasName")
    private String aliasName;

    @JsonProperty("descriptionEn")
    private String descriptionEn;

    @JsonProperty("command")
    private String command;

    @JsonProperty("args")
    private List<String> args;

    @JsonProperty("env")
    private Map<String, String> env;

    @JsonProperty("url")
    private String url;

    @JsonProperty("headers")
    private Map<String, String> headers;

    @JsonProperty("type")
    private TransportType transportType;

    /**
     * Timeout of a request, 0 for the default
     */
    @JsonProperty("timeout")
    private int timeout;

    /**
     * With NON_DEFAULT on the class, false is not written, and neither is a 0 timeout or a null
     * field.
     */
    @JsonProperty("disabled")
    private boolean disabled;

    @JsonProperty("autoApprove")
    private List<String> autoApprove;

    /**
     * Takes null (no timeout in the source) as the default.
     *
     * @param timeout timeout or null
     */
    public void setTimeout(Integer timeout) {
        // Boxed parameter so a null timeout becomes 0, the default.
        this.timeout = timeout == null ? 0 : timeout;
    }

    /**
     * A command makes a stdio server, whatever the type says.
     *
     * @return transport of this server
     */
    public TransportType getTransportType() {
        // An empty command counts as no command.
        if (command != null && !command.isEmpty()) {
            return TransportType.STDIO;
        }
        // No command and no type: SSE.
        return transportType == null ? TransportType.SSE : transportType;
    }

    /**
     * The server as the page and the registry see it, not yet started.
     *
     * @param config the server's entry
     * @return the server's DAO
     */
    public static ExtensionMessage.McpServerDAO toDao(McpServerConfiguration config) {
        return config.buildDao();
    }

    private ExtensionMessage.McpServerDAO buildDao() {
        ExtensionMessage.McpServerDAO dao = new ExtensionMessage.McpServerDAO();
        dao.setId(id);
        // Falls back to the id when the entry has no name.
        dao.setName(name == null ? id : name);
        dao.setDisabled(disabled);
        dao.setUrl(url);
        dao.setTimeout(timeout);
        // The entry written back as JSON: without the id, and without null, false or 0 fields.
        dao.setJsonConfig(JsonUtil.marshalSilently(this));
        // Always DISCONNECTED here, since the entry has not been started.
        dao.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
        dao.setIconUrl(iconUrl);
        dao.setDescription(description);
        dao.setDescriptionEn(descriptionEn);
        dao.setAliasName(aliasName);
        return dao;
    }

    /**
     * How the client reaches the server
     */
    public enum TransportType {
        STDIO("stdio"),
        SSE("sse"),
        STREAMABLE_HTTP("streamableHttp");

        private final String value;

        TransportType(String value) {
            this.value = value;
        }

        /**
         * Reads a type of the settings file or the marketplace; unknown or missing types are SSE.
         *
         * @param value type text
         * @return the transport type
         */
        @JsonCreator
        public static TransportType fromValue(String value) {
            if (value == null) {
                return SSE;
            }
            // Dashes and underscores are dropped before matching without regard to case. Example:
            // "streamable-http" and "STREAMABLE_HTTP" both become a match for "streamableHttp".
            String plain = value.replace("-", "").replace("_", "");
            for (TransportType type : values()) {
                if (type.value.equalsIgnoreCase(plain)) {
                    return type;
                }
            }
            // "http" means streamable HTTP; any other unmatched text is SSE.
            if ("http".equalsIgnoreCase(plain)) {
                return STREAMABLE_HTTP;
            }
            return SSE;
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }
    }
}
