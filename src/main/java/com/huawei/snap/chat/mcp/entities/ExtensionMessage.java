package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.modelcontextprotocol.spec.McpSchema;

import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message sent from the plug-in to the MCP web page. The page tells the messages apart by type; the
 * other fields are filled as the type needs them and stay null otherwise.
 */
@Data
public class ExtensionMessage {
    /**
     * Base path of the project the message belongs to
     */
    @JsonProperty("project")
    private String project;

    @JsonProperty("type")
    private MessageType type;

    @JsonProperty("text")
    private String text;

    @JsonProperty("action")
    private ActionType action;

    @JsonProperty("state")
    private ExtensionState state;

    @JsonProperty("mcpServers")
    private List<McpServerDAO> mcpServers;

    /**
     * JSON text of a marketplace answer
     */
    @JsonProperty("value")
    private String value;

    /**
     * Message types the page handles
     */
    public enum MessageType {
        ACTION("action"),
        STATE("state"),
        MCP_SERVERS("mcpServers"),
        MKT_RETURN_CATEGORY_LIST("mktReturnCategoryList"),
        MKT_RETURN_CATEGORY_SERVERS("mktReturnCategoryServers"),
        MKT_RETURN_FILTER_LIST("mktReturnFilterList"),
        MKT_RETURN_SERVERS_BY_CONDITION("mktReturnServersByCondition"),
        MKT_RETURN_SERVER_INSTALL_INFO("mktReturnServerInstallInfo"),
        MKT_RETURN_TOOL_ENV_INSTALL_INFO("mktReturnToolEnvInstallInfo");

        private final String value;
        /**
         * Maps the JSON text to its constant; filled once when the enum loads.
         */
        private static final Map<String, MessageType> valueMap = new HashMap<>();

        static {
            for (MessageType type : MessageType.values()) {
                valueMap.put(type.value, type);
            }
        }

        MessageType(String value) {
            this.value = value;
        }

        @JsonCreator
        public static MessageType fromValue(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Value cannot be null");
            }
            return valueMap.get(value);
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Actions the page performs on an ACTION message
     */
    public enum ActionType {
        /**
         * Written as "mcpButtonClicked" through toString.
         */
        MCP_BUTTON_CLICKED("mcpButtonClicked");

        private final String value;

        ActionType(String value) {
            this.value = value;
        }

        @Override
        @JsonValue
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * One configured MCP server as the page shows it
     */
    @Data
    public static class McpServerDAO {
        @JsonProperty("id")
        private String id;

        @JsonProperty("name")
        private String name;

        /**
         * Written as lowercase text, e.g. "disconnected".
         */
        @JsonProperty("status")
        private ConnectionStatus status;

        @JsonProperty("error")
        private String error;

        @JsonProperty("tools")
        private List<McpToolDao> tools;

        @JsonProperty("prompts")
        private List<McpPromptDao> prompts;

        /**
         * Primitive, so it is false when not set, never null.
         */
        @JsonProperty("disabled")
        private boolean disabled;

        /**
         * The server's entry of the settings file, as JSON text
         */
        @JsonProperty("jsonConfig")
        private String jsonConfig;

        @JsonProperty("url")
        private String url;

        /**
         * Primitive, so it is 0 when not set.
         */
        @JsonProperty("timeout")
        private int timeout;

        /**
         * Process id of a stdio server that failed to connect, -1 if none
         */
        @JsonProperty("pid")
        private Long pid = -1L;

        @JsonProperty("iconUrl")
        private String iconUrl;

        @JsonProperty("description")
        private String description;

        @JsonProperty("descriptionEn")
        private String descriptionEn;

        @JsonProperty("manifestId")
        private String manifestId;

        @JsonProperty("publisherId")
        private String publisherId;

        @JsonProperty("aliasName")
        private String aliasName;

        /**
         * Connection state of a server
         */
        public enum ConnectionStatus {
            /**
             * These lowercase texts are what the page receives.
             */
            CONNECTED("connected"),
            CONNECTING("connecting"),
            DISCONNECTED("disconnected");

            private final String value;

            ConnectionStatus(String value) {
                this.value = value;
            }

            @Override
            @JsonValue
            public String toString() {
                return value;
            }

            public String getValue() {
                return value;
            }
        }
    }

    /**
     * One tool of an MCP server
     *
     * @param name tool name
     * @param description tool description
     * @param inputSchema JSON schema of the arguments
     */
    public record McpToolDao(@JsonProperty("name") String name, @JsonProperty("description") String description,
        @JsonProperty("inputSchema") McpSchema.JsonSchema inputSchema) {
        /**
         * Takes the fields the page shows from an SDK tool
         *
         * @param tool SDK tool
         * @return the tool for the page
         */
        public static McpToolDao fromTool(McpSchema.Tool tool) {
            // Only name, description and input schema are passed to the page; any other field of
            // the SDK tool is dropped.
            return new McpToolDao(tool.name(), tool.description(), tool.inputSchema());
        }
    }
}
