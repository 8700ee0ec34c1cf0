/*
 * Request payload for a retrieval-only lookup, turned into JSON by Gson with the snake_case keys
 * given by @SerializedName.
 */
package com.huawei.code.spirit.retrieval;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RetrievalOnlyQuery {
    @SerializedName("is_retrieval_only")
    public boolean isRetrievalOnly;
    @SerializedName("retrieval_query")
    public String retrievalQuery;
    @SerializedName("retrieval_type")
    public String retrievalType;
    @SerializedName("post_process_strategy")
    public List<String> postProcess;
    @SerializedName("threshold")
    public float threshold;

    public RetrievalOnlyQuery(boolean isRetrievalOnly, String retrievalQuery,
                              String retrievalType, List<String> postProcess) {
        // Every instance gets a threshold of 0.9; no constructor parameter sets it.
        this.threshold = 0.9f;
        this.isRetrievalOnly = isRetrievalOnly;
        this.retrievalQuery = retrievalQuery;
        this.retrievalType = retrievalType;
        this.postProcess = postProcess;
    }

    public String toJsonStr() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
