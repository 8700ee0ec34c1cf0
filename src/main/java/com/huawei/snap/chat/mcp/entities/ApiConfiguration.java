/*
 * Adds the chosen API provider to the inherited handler options for JSON mapping; equality and
 * hashing also include the superclass's fields.
 */
package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@Setter
@EqualsAndHashCode(callSuper = true)
public class ApiConfiguration extends ApiHandlerOptions {
    @JsonProperty("apiProvider")
    private ApiProvider apiProvider;
}
