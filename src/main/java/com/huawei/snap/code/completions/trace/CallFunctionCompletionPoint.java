/*
 * Holds one function completion call for tracing. It has the same request id, comment doc,
 * signature, language and snippet fields as the applied-completion record, plus a usingCache flag
 * in place of the applied snippet text. A caller fills it through setters after the no-argument
 * constructor, and string and response fields start null.
 */
package com.huawei.snap.code.completions.trace;

import com.huawei.snap.code.completions.model.CompletionResponse;

public class CallFunctionCompletionPoint {
    private String requestId;

    private String commentDoc;

    private String signature;

    private String language;

    private CompletionResponse snippets;

    /**
     * Defaults to false, so a record whose setter is never called reports that no cache was used.
     */
    private boolean usingCache = false;

    public CallFunctionCompletionPoint() {
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setCommentDoc(String commentDoc) {
        this.commentDoc = commentDoc;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setSnippets(CompletionResponse snippets) {
        this.snippets = snippets;
    }

    public void setUsingCache(boolean usingCache) {
        this.usingCache = usingCache;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCommentDoc() {
        return commentDoc;
    }

    public String getSignature() {
        return signature;
    }

    public String getLanguage() {
        return language;
    }

    public CompletionResponse getSnippets() {
        return snippets;
    }

    public boolean isUsingCache() {
        return usingCache;
    }
}
