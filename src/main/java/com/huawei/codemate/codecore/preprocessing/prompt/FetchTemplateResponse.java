/*
 * Gson-mapped response carrying a scenario id, a description and the prompt template. The template
 * is kept as an unparsed JSON string read from the key promptTemplate.
 */
package com.huawei.codemate.codecore.preprocessing.prompt;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FetchTemplateResponse {

    @Expose
    private String scenarioDesc;

    @Expose
    private String scenarioId;

    /**
     * Maps the JSON key promptTemplate onto a field named for its string form.
     */
    @SerializedName("promptTemplate")
    @Expose
    private String promptTemplateJson;

    public FetchTemplateResponse() {
    }

    public String getScenarioDesc() {
        return scenarioDesc;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public String getTemplateJson() {
        return promptTemplateJson;
    }
}
