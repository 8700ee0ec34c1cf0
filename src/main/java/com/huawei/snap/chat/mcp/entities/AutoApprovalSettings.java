/*
 * Holds the auto-approval settings as mapped from JSON: a master switch, a request limit, a
 * notification flag, and one permission flag per kind of action.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class AutoApprovalSettings {
    @JsonProperty("enabled")
    private boolean enabled;
    @JsonProperty("actions")
    private Actions actions;
    /**
     * A primitive field, so a missing "maxRequests" key leaves it at 0 instead of null.
     */
    @JsonProperty("maxRequests")
    private int maxRequests;
    @JsonProperty("enableNotifications")
    private boolean enableNotifications;

    /**
     * Each flag defaults to false when its key is absent.
     */
    @Data
    public static class Actions {
        @JsonProperty("readFiles")
        private boolean readFiles;
        @JsonProperty("editFiles")
        private boolean editFiles;
        @JsonProperty("executeCommands")
        private boolean executeCommands;
        @JsonProperty("useBrowser")
        private boolean useBrowser;
        @JsonProperty("useMcp")
        private boolean useMcp;
    }
}
