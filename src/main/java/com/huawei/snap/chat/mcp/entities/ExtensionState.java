/*
 * Holds the extension's full state as a Jackson-mapped bean whose fields match the JSON keys named
 * in each annotation. A JSON text-block template supplies the default values, and getDefault turns
 * it into an object through JsonUtil. A static, shared and replaceable instance, current, starts
 * from those defaults. Lombok adds the accessors, equals, hashCode and toString.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.util.JsonUtil;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
@Setter
@EqualsAndHashCode
public class ExtensionState {
    /**
     * Default state as JSON; keys missing here, such as customInstructions, currentTaskItem and
     * userInfo, get no value from it.
     */
    private static final String CONFIG_TEMPLATE = """
            {
            "version": "25.1.2",
            "apiConfiguration": {
                "apiProvider": "innerOpenAI"
            },
            "uriScheme": "vscodehuawei",
            "clineMessages": [],
            "taskHistory": [],
            "shouldShowAnnouncement": false,
            "platform": "win32",
            "autoApprovalSettings": {
                "enabled": false,
                "actions": {
                    "readFiles": false,
                    "editFiles": false,
                    "executeCommands": false,
                    "useBrowser": false,
                    "useMcp": false
                },
                "maxRequests": 20,
                "enableNotifications": false
            },
            "browserSettings": {
                "viewport": {
                    "width": 900,
                    "height": 600
                },
                "headless": true
            },
            "chatSettings": {
                "mode": "plan"
            },
            "language": "en-us",
            "mcpMarketplaceEnabled": false,
            "telemetrySetting": "disabled",
            "planActSeparateModelsSetting": true,
            "vscMachineId": "someValue.machineId",
            "agentModeRemind": true
            }
            """;
    /**
     * CONFIG_TEMPLATE is a compile-time constant, so it is already set when this initializer calls
     * getDefault. Lombok makes static accessors for this field, so callers can swap the shared
     * instance.
     */
    @Getter
    @Setter
    public static ExtensionState current = getDefault();

    /**
     * Each call parses the template again, so each call builds a new object, and changing one
     * result leaves later defaults unchanged.
     */
    public static ExtensionState getDefault() {
        return JsonUtil.unMarshalSilently(CONFIG_TEMPLATE, ExtensionState.class);
    }

    @JsonProperty("version")
    private String version;

    @JsonProperty("apiConfiguration")
    private ApiConfiguration apiConfiguration;

    @JsonProperty("customInstructions")
    private String customInstructions;

    @JsonProperty("uriScheme")
    private String uriScheme;

    @JsonProperty("currentTaskItem")
    private HistoryItem currentTaskItem;

    @JsonProperty("checkpointTrackerErrorMessage")
    private String checkpointTrackerErrorMessage;

    @JsonProperty("clineMessages")
    private List<ClineMessage> clineMessages;

    @JsonProperty("taskHistory")
    private List<HistoryItem> taskHistory;

    @JsonProperty("shouldShowAnnouncement")
    private boolean shouldShowAnnouncement;

    @JsonProperty("autoApprovalSettings")
    private AutoApprovalSettings autoApprovalSettings;

    @JsonProperty("browserSettings")
    private BrowserSettings browserSettings;

    @JsonProperty("chatSettings")
    private ChatSettings chatSettings;

    /**
     * The template's "platform" string has to be readable as a Platform value.
     */
    @JsonProperty("platform")
    private Platform platform;

    @JsonProperty("userInfo")
    private UserInfo userInfo;

    @JsonProperty("mcpMarketplaceEnabled")
    private boolean mcpMarketplaceEnabled;

    /**
     * The template's "telemetrySetting" string has to be readable as a TelemetrySetting value.
     */
    @JsonProperty("telemetrySetting")
    private TelemetrySetting telemetrySetting;

    @JsonProperty("planActSeparateModelsSetting")
    private boolean planActSeparateModelsSetting;

    @JsonProperty("vscMachineId")
    private String vscMachineId;

    @JsonProperty("language")
    private String language;

    /**
     * Primitive booleans read as false when their key is absent, never null.
     */
    @JsonProperty("agentModeRemind")
    private boolean agentModeRemind;
}
