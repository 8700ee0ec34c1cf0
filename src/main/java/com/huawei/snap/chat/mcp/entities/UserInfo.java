package com.huawei.snap.chat.mcp.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The signed-in user as the page shows it
 */
@Data
public class UserInfo {
    @JsonProperty("displayName")
    private String displayName;

    @JsonProperty("email")
    private String email;

    /**
     * The JSON key stays "photoURL" although the field is photoUrl.
     */
    @JsonProperty("photoURL")
    private String photoUrl;
}
