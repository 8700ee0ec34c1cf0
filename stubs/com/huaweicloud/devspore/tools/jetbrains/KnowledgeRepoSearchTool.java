/*
 * Stand-in for the code agent tool library's knowledge repository search (com.huaweicloud.devspore.tools.jetbrains),
 * which no registry serves: posts the query to the knowledge service at the request's URL with the caller's headers
 * and returns its hits ("data" or "results" of the answer).
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class KnowledgeRepoSearchTool {
    private final Map<String, String> headers;

    public KnowledgeRepoSearchTool(Map<String, String> headers) {
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    /** The hits, or null when the service can't be reached or answers with an error. */
    public KnowledgeSearchResponse search(KnowledgeSearchTool.KnowledgeSearchRequest request) {
        if (request.getBaseUrl() == null || request.getBaseUrl().isBlank()) {
            return null;
        }
        JSONObject body = new JSONObject(true);
        body.put("query", request.getQuery());
        body.put("knowledge_ids", request.getKnowledgeIds());
        body.put("top_k", request.getTopK());
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.getBaseUrl()))
            .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString()));
        headers.forEach((name, value) -> {
            if (value != null && !"Content-Type".equalsIgnoreCase(name)) {
                builder.header(name, value);
            }
        });
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(builder.build(),
                HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                return null;
            }
            Object parsed = JSON.parse(response.body());
            JSONArray hits = parsed instanceof JSONArray array ? array
                : ((JSONObject) parsed).getJSONArray(((JSONObject) parsed).containsKey("data") ? "data" : "results");
            KnowledgeSearchResponse result = new KnowledgeSearchResponse();
            if (hits != null) {
                hits.forEach(hit -> result.getResults().add(hit instanceof JSONObject o ? o
                    : new JSONObject(Map.of("content", String.valueOf(hit)))));
            }
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
