/*
 * Runs a knowledge-repository search for an agent tool call. execute reads query, knowledgeIds and
 * topK from the call's arguments, builds a request with the RAG base URL from the environment, and
 * searches through the tool provided by CodeAgentService. The serialized response is both shown in
 * the chat panel and returned as the tool output. Each failure is returned as a readable message
 * string instead of being thrown.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huaweicloud.devspore.tools.client.knowledgerepo.model.KnowledgeSearchResponse;
import com.huaweicloud.devspore.tools.jetbrains.KnowledgeRepoSearchTool;
import com.huaweicloud.devspore.tools.jetbrains.KnowledgeSearchTool;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RagSearchTool extends CodeAgentBaseToolAbs {

    private static final Logger log = LoggerFactory.getLogger(RagSearchTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        try {
            JSONObject arguments = toolResult.getJSONObject("arguments");
            String query = arguments.getString("query");
            String knowledgeIds = arguments.getString("knowledgeIds");
            // topK defaults to 5 when the argument is absent.
            Integer topK = Objects.isNull(arguments.getInteger("topK")) ? 5 : arguments.getInteger("topK");
            // knowledgeIds is expected as a JSON array string. It is parsed before the query
            // check, so malformed JSON ends in the catch block as "Knowledge search failed: …"
            // even when the query is empty.
            List<String> list = JSONArray.parseArray(knowledgeIds, String.class);

            if (StringUtils.isEmpty(query)) {
                return "Query parameter is required for RAG search.";
            }

            KnowledgeRepoSearchTool tool = CodeAgentService.getInstance(project).initKnowledgeRepoSearchTool();
            if (tool == null) {
                return "Failed to initialize knowledge repository search tool.";
            }

            KnowledgeSearchTool.KnowledgeSearchRequest request = initKnowledgeSearchRequest(query, list, topK);

            // A null response gets its own message. Any exception from the search is caught below,
            // and its message is returned after the prefix.
            KnowledgeSearchResponse response = tool.search(request);
            if (response == null) {
                return "Knowledge search failed: no response received.";
            }

            String content = JSON.toJSONString(response);
            // The same JSON string is sent to the chat panel and then returned as the tool result.
            sendSearchResults(content, project);

            return content;
        } catch (Exception e) {
            log.error("RagTool execution error", e);
            return "Knowledge search failed: " + e.getMessage();
        }
    }

    private KnowledgeSearchTool.KnowledgeSearchRequest initKnowledgeSearchRequest(String query,
                                                                                  List<String> knowledgeIds, int topK) {
        KnowledgeSearchTool.KnowledgeSearchRequest request = new KnowledgeSearchTool.KnowledgeSearchRequest();
        // The base URL is read from the HC_RAG_URL environment property each time a request is
        // built.
        request.setBaseUrl(EnvUtils.getProperty(EnvPropertiesKey.HC_RAG_URL));
        request.setKnowledgeIds(knowledgeIds);
        request.setQuery(query);
        request.setTopK(topK);
        return request;
    }

    private void sendSearchResults(@NotNull String content, Project project) {
        if (content == null) {
            $$$reportNull$$$0(0);
        }

        JSONObject resultObj = new JSONObject();
        resultObj.put("type", ChatMessageGetType.RETURN_RAG_SEARCH_RESULT.getType());
        resultObj.put("value", content);

        ChatMessageManager.getInstance(project).sendChatMessage(resultObj.toJSONString(), false, false);
    }

    @Override
    public Boolean isDefaultExecute() {
        // This tool always reports TRUE for default execution.
        return Boolean.TRUE;
    }

    private static void $$$reportNull$$$0(int index) {
        // Illegal arguments are passed to methods annotated with @NotNull.
        // The following IDs correspond to method names:
        // 0 - sendSearchResults

        String msg = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "content",
                "com/huawei/snap/chat/agent/codeagent/tools/RagSearchTool", "sendSearchResults");
        throw new IllegalArgumentException(msg);
    }
}
