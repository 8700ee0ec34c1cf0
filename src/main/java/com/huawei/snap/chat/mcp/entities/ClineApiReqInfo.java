/*
 * Records the details of one API request read from JSON: the request text, token and cache counts,
 * cost, and the reason if it was cancelled or failed during streaming.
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
public class ClineApiReqInfo {
    @JsonProperty("request")
    private String request;
    /**
     * The counts and cost are boxed types, so a key missing from the JSON stays null and can be
     * told apart from a real zero.
     */
    @JsonProperty("tokensIn")
    private Integer tokensIn;
    @JsonProperty("tokensOut")
    private Integer tokensOut;
    @JsonProperty("cacheWrites")
    private Integer cacheWrites;
    @JsonProperty("cacheReads")
    private Integer cacheReads;
    @JsonProperty("cost")
    private Double cost;
    @JsonProperty("cancelReason")
    private String cancelReason;
    @JsonProperty("streamingFailedMessage")
    private String streamingFailedMessage;

}
