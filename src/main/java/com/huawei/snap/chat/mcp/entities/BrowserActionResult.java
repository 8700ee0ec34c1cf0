/*
 * Carries the outcome of one browser action as four string fields mapped from JSON; any key
 * missing from the input leaves its field null.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class BrowserActionResult {
    @JsonProperty("screenshot")
    private String screenshot;
    @JsonProperty("logs")
    private String logs;
    @JsonProperty("currentUrl")
    private String currentUrl;
    @JsonProperty("currentMousePosition")
    private String currentMousePosition;

}
