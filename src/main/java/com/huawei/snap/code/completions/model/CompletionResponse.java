/*
 * Gson response shape in which @SerializedName maps the JSON keys tasks and request_status onto
 * the fields; keys absent from the JSON leave those fields null.
 */
package com.huawei.snap.code.completions.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import java.util.List;

@Data
public class CompletionResponse {
    @SerializedName("tasks")
    private List<CompletionResponseTask> tasks;
    @SerializedName("request_status")
    private String requestStatus;
}
