/*
 * Holds browser launch settings read from JSON: viewport size, headless mode and the browser
 * executable path.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class BrowserSettings {
    @JsonProperty("viewport")
    private Viewport viewport;
    @JsonProperty("headless")
    private boolean headless;
    /**
     * This JSON key is snake_case, unlike the camelCase keys around it.
     */
    @JsonProperty("chrome_path")
    private String chromePath;

    @Data
    public static class Viewport {
        @JsonProperty("width")
        private int width;
        @JsonProperty("height")
        private int height;
    }
}
