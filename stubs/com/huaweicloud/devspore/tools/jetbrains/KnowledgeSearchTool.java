/*
 * Stand-in for the code agent tool library's knowledge search request (com.huaweicloud.devspore.tools.jetbrains),
 * which no registry serves.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import java.util.List;

public class KnowledgeSearchTool {
    /** The service URL, the knowledge bases to search, the query and the number of hits. */
    public static class KnowledgeSearchRequest {
        private String baseUrl;

        private List<String> knowledgeIds;

        private String query;

        private int topK;

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public List<String> getKnowledgeIds() {
            return knowledgeIds;
        }

        public void setKnowledgeIds(List<String> knowledgeIds) {
            this.knowledgeIds = knowledgeIds;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public int getTopK() {
            return topK;
        }

        public void setTopK(int topK) {
            this.topK = topK;
        }
    }
}
