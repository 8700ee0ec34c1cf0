/*
 * Turns text into float vectors by posting it to an embedding HTTP endpoint whose URL, model and
 * key come from AgentCodebaseUtil. createEmbeddings sends every chunk's content in one request and
 * writes the vectors back onto the chunks by position, while createQueryEmbeddings sends a single
 * query string. Both go through getEmbeddings, which returns null on any failure. Callers turn
 * that null into unchanged chunks or a zero-length array. The response must hold a "data" array
 * with one entry per input, in input order.
 */
package com.huawei.snap.codebase.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.codebase.model.Chunk;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件名称：com.huawei.snap.codebase.util.EmbeddingUtil
 * 功能描述：生成语义向量
 */
public class EmbeddingUtil {
    private static final Logger log = LoggerFactory.getLogger(EmbeddingUtil.class);

    /**
     * Generate vector embeddings for code chunks
     */
    public static void createEmbeddings(List<Chunk> chunkList) {
        // Contents keep the list order, so the i-th returned embedding belongs to the i-th chunk.
        List<String> contentList = chunkList.stream().map(Chunk::getContent).collect(Collectors.toList());
        List<float[]> embeddings = getEmbeddings(contentList);

        // 向量化接口调用失败时，chunkList中的vector值保持不变
        if (embeddings != null) {
            // getEmbeddings returns a list only when its size equals the input size, so index i is
            // valid for every chunk.
            for (int i = 0; i < chunkList.size(); i++) {
                chunkList.get(i).setVector(embeddings.get(i));
            }
        }
    }

    /**
     * Generate vector embedding for query string
     */
    public static float[] createQueryEmbeddings(String query) {
        List<float[]> embeddings = getEmbeddings(List.of(query));

        if (embeddings == null) {
            // A zero-length array stands for failure, for example when the endpoint is unreachable
            // or returns an error status.
            return new float[0];
        } else {
            return embeddings.get(0);
        }
    }

    /**
     * Interface for generating vector embedding results
     */
    private static List<float[]> getEmbeddings(List<String> input) {
        String url = AgentCodebaseUtil.getEmbeddingUrl();
        String model = AgentCodebaseUtil.getModelId();
        String apiKey = AgentCodebaseUtil.getApiKey();
        // Without a URL or a model no request is made; the API key is not checked here.
        if (url == null || model == null) {
            return null;
        }

        JSONObject data = new JSONObject();
        data.put("model", model);
        // The request body has the form {"model": ..., "encoding_format": "float", "input":
        // [...]}, which asks for plain float lists.
        data.put("encoding_format", "float");
        data.put("input", input);

        try {
            Map<String, String> header = new HashMap<>();
            // The key is sent as-is in the Authorization header, with no scheme prefix added here.
            header.put("Authorization", apiKey);
            Pair<Integer, String> response = OkHttpUtil.postWithCode(url,
                header, OkHttpUtil.getRequestBody(data), 60000L);

            // Any status other than the success code gives null without the body being read.
            if (response.getFirst().intValue() != HttpStatusCode.SUCCESS.getCode()) {
                return null;
            }

            JSONObject result = JSONObject.parseObject(response.getSecond());
            JSONArray embeddingArray = result.getJSONArray("data");

            // The count check drops the whole result when it does not match; for example, 3 inputs
            // with 2 returned entries give null, so no chunk gets a vector that belongs to another
            // chunk.
            if (embeddingArray == null || embeddingArray.size() != input.size()) {
                return null;
            }

            // Convert JSON response to float array list
            List<float[]> embeddings = new ArrayList<>();
            for (int i = 0; i < embeddingArray.size(); i++) {
                JSONObject embedding = embeddingArray.getJSONObject(i);
                // Each entry's "embedding" array is copied into a float[] whose length is whatever
                // dimension the model returns.
                JSONArray vectorArray = (JSONArray) embedding.get("embedding");
                float[] vector = new float[vectorArray.size()];
                for (int j = 0; j < vectorArray.size(); j++) {
                    vector[j] = vectorArray.getFloat(j);
                }
                embeddings.add(vector);
            }

            return embeddings;
        } catch (Exception e) {
            return null;
        }
    }
}
