package com.huawei.snap.codebase.util;

import com.huawei.snap.codebase.model.Chunk;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.huawei.snap.codebase.model.VectorStoreSearchResult;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件名称：com.huawei.snap.codebase.util.AgentCodebaseSearch
 * 功能描述：向量库检索服务
 */
public class AgentCodebaseSearch {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseSearch.class);
    /**
     * Page size passed through to the vector store search alongside topK.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    /**
     * Perform semantic code search
     *
     * @param project Current project context
     * @param query Search query text
     * @param path Path to restrict the search to
     * @param minScore Minimum relevance score threshold
     * @param topK Maximum number of results to return
     * @return List of formatted search results, sorted by descending score
     */
    public static List<CodebaseSearchResult> search(@NotNull Project project, String query, String path, float minScore,
                                                    int topK) {
        // Blank or whitespace-only queries return an empty list before any embedding request is
        // made, so no network call happens for them.
        if (query == null || query.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // 生成语义向量
        float[] vector;
        // Embedding failures are logged and turned into an empty result so callers never see an
        // exception from this method.
        try {
            vector = EmbeddingUtil.createQueryEmbeddings(query);
        } catch (Exception e) {
            log.error("Failed to generate embedding for query: " + query, e);
            return Collections.emptyList();
        }

        // 向量库检索
        List<VectorStoreSearchResult> vectorStoreSearchResult = VectorStore.search(project, vector, path, minScore,
            topK, DEFAULT_PAGE_SIZE);

        // Results are re-sorted here by descending score, so the returned order does not depend on
        // the order the vector store returns.
        List<CodebaseSearchResult> codebaseSearchResult = vectorStoreSearchResult.stream().map(result -> {
            Chunk payload = result.getPayload();
            return CodebaseSearchResult.builder()
                .filePath(payload.getFilePath())
                .content(payload.getContent())
                .startLine(payload.getStartLine())
                .endLine(payload.getEndLine())
                .score(result.getScore())
                .build();
        }).sorted((a, b) -> Float.compare(b.getScore(), a.getScore())).collect(Collectors.toList());

        // The full query text is written to the info log on every search.
        log.info("Codebase search completed. Query: '" + query + "', Results: " + codebaseSearchResult.size());
        return codebaseSearchResult;
    }
}
