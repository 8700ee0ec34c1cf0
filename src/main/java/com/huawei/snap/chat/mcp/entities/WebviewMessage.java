/*
 * Defines the JSON message body exchanged with a webview, mapped by Jackson, with Lombok
 * generating its accessors. A flat set of optional fields carries the payloads, and the nested
 * MessageType enum carries the message kind. MessageType maps each constant to a camelCase wire
 * string in both directions. Jackson writes that string through toString, and fromValue resolves a
 * string back to a constant through a static lookup map.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class WebviewMessage {

    /**
     * A boxed Boolean lets an absent or null JSON key stay null, which code can tell apart from an
     * explicit false. The other Boolean and Integer fields work the same way.
     */
    @JsonProperty("isMcp")
    private Boolean isMcp;

    @JsonProperty("type")
    private MessageType type;
    @JsonProperty("text")
    private String text;

    @JsonProperty("disabled")
    private Boolean disabled;

    @JsonProperty("askResponse")
    private ClineAskResponse askResponse;
    @JsonProperty("apiConfiguration")
    private ApiConfiguration apiConfiguration;
    @JsonProperty("images")
    private List<String> images;
    @JsonProperty("bool")
    private Boolean bool;
    /**
     * Declared as the abstract Number, so Jackson picks the concrete type from the JSON token. For
     * example, 5 becomes an Integer and 2.5 a Double, so callers must not cast blindly.
     */
    @JsonProperty("number")
    private Number number;
    @JsonProperty("autoApprovalSettings")
    private AutoApprovalSettings autoApprovalSettings;
    @JsonProperty("browserSettings")
    private BrowserSettings browserSettings;
    @JsonProperty("chatSettings")
    private ChatSettings chatSettings;
    @JsonProperty("chatContent")
    private ChatContent chatContent;
    @JsonProperty("mcpId")
    private String mcpId;
    @JsonProperty("timeout")
    private Integer timeout;

    /**
     * Untyped, so Jackson fills it with whatever structure the JSON holds: a Map for an object, a
     * List for an array, or a String, Number, Boolean or null.
     */
    @JsonProperty("otherMsg")
    private Object otherMsg;

    @JsonProperty("serverId")
    private String serverId;

    @JsonProperty("serverName")
    private String serverName;

    @JsonProperty("toolName")
    private String toolName;

    @JsonProperty("autoApprove")
    private Boolean autoApprove;
    @JsonProperty("user")
    private UserInfo user;
    @JsonProperty("customToken")
    private String customToken;
    @JsonProperty("url")
    private String url;
    @JsonProperty("planActSeparateModelsSetting")
    private Boolean planActSeparateModelsSetting;
    @JsonProperty("telemetrySetting")
    private TelemetrySetting telemetrySetting;
    @JsonProperty("customInstructionsSetting")
    private String customInstructionsSetting;

    /**
     * Untyped like otherMsg, so its runtime class depends entirely on the JSON token received.
     */
    @JsonProperty("value")
    private Object value;

    /**
     * Each constant stores its wire string, and the set of strings defines which message types
     * this class can represent.
     */
    public enum MessageType {
        MKT_GET_CATEGORY_LIST("getCategoryList"),
        MKT_GET_CATEGORY_SERVERS("getCategoryServers"),
        MKT_GET_FILTER_LIST("getFilterList"),
        MKT_GET_SERVERS_BY_CONDITION("getServersByCondition"),
        MKT_INSTALL_SERVER("installMcp"),
        MKT_OPEN_SERVER_DETAIL("openSeverDetail"),
        MKT_TOOL_ENV_INSTALL("toolEnvInstall"),
        ACTIVE_CHAT_WEBVIEW("activeChatWebView"),
        AGENT_MODE_REMIND("agentModeRemind"),

        API_CONFIGURATION("apiConfiguration"),
        CUSTOM_INSTRUCTIONS("customInstructions"),
        WEBVIEW_DID_LAUNCH("webviewDidLaunch"),
        NEW_TASK("newTask"),
        ASK_RESPONSE("askResponse"),
        CLEAR_TASK("clearTask"),
        DID_SHOW_ANNOUNCEMENT("didShowAnnouncement"),
        SELECT_IMAGES("selectImages"),
        EXPORT_CURRENT_TASK("exportCurrentTask"),
        SHOW_TASK_WITH_ID("showTaskWithId"),
        DELETE_TASK_WITH_ID("deleteTaskWithId"),
        EXPORT_TASK_WITH_ID("exportTaskWithId"),
        RESET_STATE("resetState"),
        REQUEST_OLLAMA_MODELS("requestOllamaModels"),
        SHOW_INFORMATION_MESSAGE("showInformationMessage"),
        REQUEST_LM_STUDIO_MODELS("requestLmStudioModels"),
        OPEN_IMAGE("openImage"),
        OPEN_IN_BROWSER("openInBrowser"),
        OPEN_FILE("openFile"),
        OPEN_MENTION("openMention"),
        CANCEL_TASK("cancelTask"),
        REFRESH_OPEN_ROUTER_MODELS("refreshOpenRouterModels"),
        REFRESH_OPEN_AI_MODELS("refreshOpenAiModels"),
        OPEN_MCP_SETTINGS("openMcpSettings"),
        RESTART_MCP_SERVER("restartMcpServer"),
        DELETE_MCP_SERVER("deleteMcpServer"),
        AUTO_APPROVAL_SETTINGS("autoApprovalSettings"),
        BROWSER_SETTINGS("browserSettings"),
        TOGGLE_PLAN_ACT_MODE("togglePlanActMode"),
        CHAT_SETTINGS("chatSettings"),
        CHECKPOINT_DIFF("checkpointDiff"),
        CHECKPOINT_RESTORE("checkpointRestore"),
        TASK_COMPLETION_VIEW_CHANGES("taskCompletionViewChanges"),
        SET_CLINE_MESSAGES("setClineMessages"),
        SET_API_CONVERSATION_HISTORY("setApiConversationHistory"),
        OPEN_EXTENSION_SETTINGS("openExtensionSettings"),
        REQUEST_VS_CODE_LM_MODELS("requestVsCodeLmModels"),
        TOGGLE_TOOL_AUTO_APPROVE("toggleToolAutoApprove"),
        TOGGLE_MCP_SERVER("toggleMcpServer"),
        GET_LATEST_STATE("getLatestState"),
        ACCOUNT_LOGIN_CLICKED("accountLoginClicked"),
        ACCOUNT_LOGOUT_CLICKED("accountLogoutClicked"),
        AUTH_STATE_CHANGED("authStateChanged"),
        AUTH_CALLBACK("authCallback"),
        FETCH_MCP_MARKETPLACE("fetchMcpMarketplace"),
        DOWNLOAD_MCP("downloadMcp"),
        SILENTLY_REFRESH_MCP_MARKETPLACE("silentlyRefreshMcpMarketplace"),
        SEARCH_COMMITS("searchCommits"),
        SHOW_MCP_VIEW("showMcpView"),
        FETCH_LATEST_MCP_SERVERS_FROM_HUB("fetchLatestMcpServersFromHub"),
        TELEMETRY_SETTING("telemetrySetting"),
        OPEN_SETTINGS("openSettings"),
        UPDATE_MCP_TIMEOUT("updateMcpTimeout"),
        FETCH_OPEN_GRAPH_DATA("fetchOpenGraphData"),
        CHECK_IS_IMAGE_URL("checkIsImageUrl"),
        INVOKE("invoke"),
        UPDATE_SETTINGS("updateSettings"),
        CLEAR_ALL_TASK_HISTORY("clearAllTaskHistory"),
        OPTIONS_RESPONSE("optionsResponse"),
        VALIDATE_FIELDS("validateFields"),
        GET_FIELDS_DEFAULT_VALUE("getFieldsDefaultValue"),
        GET_MODEL_LIST("getModelList");

        /**
         * Holds the exact text used on the wire, so renaming a constant is safe but changing this
         * string breaks compatibility with the other side.
         */
        private final String value;

        MessageType(String value) {
            this.value = value;
        }

        /**
         * Filled by the static block rather than the constructor, because enum constants are built
         * before the enum's other static fields are initialized, so the map would still be null
         * inside the constructor.
         */
        private static final Map<String, MessageType> valueMap = new HashMap<>();

        static {
            // If two constants shared a wire string, the later one would overwrite the earlier
            // entry in the map.
            for (MessageType type : MessageType.values()) {
                valueMap.put(type.value, type);
            }
        }

        /**
         * Looks up the constant by wire string. For example, "getModelList" yields GET_MODEL_LIST,
         * while an unknown or differently cased string such as "GetModelList" returns null instead
         * of throwing, so callers must check the result.
         */
        public static MessageType fromValue(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Value cannot be null");
            }
            return valueMap.get(value);
        }

        @Override
        @JsonValue
        public String toString() {
            return this.value;
        }

        /**
         * Returns the same string as toString, for callers that want the wire value explicitly.
         */
        public String getValue() {
            return value;
        }
    }
}
