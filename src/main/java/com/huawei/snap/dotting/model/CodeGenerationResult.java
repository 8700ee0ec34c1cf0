package com.huawei.snap.dotting.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One code generation answer with what is needed to report on it later.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CodeGenerationResult {
    private String answerId;

    private String generatedSnippet;

    private String language;

    private String chatSessionId;

    private String extensionId;

    private String extensionVersion;

    private RequestInfo requestInfo;

    /**
     * Boxed, so it may be null; check it before unboxing.
     */
    private Boolean isEditSuggestion;
}
