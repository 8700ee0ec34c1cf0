/*
 * Stand-in for the code agent tool library's knowledge search answer
 * (com.huaweicloud.devspore.tools.client.knowledgerepo.model), which no registry serves: the hits the knowledge
 * service returned.
 */
package com.huaweicloud.devspore.tools.client.knowledgerepo.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeSearchResponse {
    private List<JSONObject> results = new ArrayList<>();

    public List<JSONObject> getResults() {
        return results;
    }

    public void setResults(List<JSONObject> results) {
        this.results = results;
    }
}
