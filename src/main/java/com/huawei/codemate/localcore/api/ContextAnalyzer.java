package com.huawei.codemate.localcore.api;

import com.huawei.code.spirit.retrieval.RetrievalOnlyQuery;
import com.huawei.codemate.codecore.preprocessing.xl.WorkSpaceContext;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Default methods return empty placeholders, so implementers only need to supply extension context
 * and timing figures.
 */
public interface ContextAnalyzer {
    /**
     * Get XL context
     *
     * @param editor Editor
     * @param language Language, Cpp, Python
     * @param signature Signature
     * @param isRemoteCodeSearchEnabled Whether remote code search is enabled
     * @param isLocalCodeSearchEnabled Whether local code search is enabled
     * @param triggerType Trigger type
     * @param xlContextExtractionParas XL context extraction parameters
     * @return XlContext
     */
    default WorkSpaceContext getXlContext(
        Editor editor,
        String language,
        String signature,
        boolean isRemoteCodeSearchEnabled,
        boolean isLocalCodeSearchEnabled,
        String triggerType,
        List<String> xlContextExtractionParas) {
        // Empty context rather than null, so callers can use the result directly.
        return new WorkSpaceContext("", "");
    }

    /**
     * Get refined intra-file context
     *
     * @param editor editor
     * @param language language
     * @return above text and below text
     */
    default Pair<String, String> getRefinedIntraFileContext(Editor editor, String language) {
        // Null here means no refined context; callers must check before reading the pair.
        return null;
    }

    /**
     * Get retrieval context
     *
     * @param editor Editor
     * @param language Language
     * @return RetrievalOnlyQuery
     */
    default RetrievalOnlyQuery getRetrievalOnlyContext(Editor editor, String language) {
        // Empty query with the flag off and no items.
        return new RetrievalOnlyQuery(false, "", "", new ArrayList<>());
    }

    /**
     * Get extension response
     *
     * @param language Language
     * @param userInput User input
     * @param session Session
     * @param editor Editor
     * @param extensionId Extension id
     * @return Extension response
     */
    Optional<ExtensionResponse> getExtensionContext(
        String language, String userInput, Project session, Editor editor, String extensionId);

    /**
     * Get cost time of local code search
     *
     * @return ms
     */
    long getLocalCodeSearchTimeCost();

    /**
     * Get cost time of xl context extraction
     *
     * @return ms
     */
    long getXlContextExtractionTimeCost();
}
