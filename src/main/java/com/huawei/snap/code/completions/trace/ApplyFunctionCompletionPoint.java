/*
 * Holds one applied function completion for tracing: a request id, comment doc, signature,
 * language, the full CompletionResponse of offered snippets and the text of the snippet chosen.
 * The no-argument constructor and setters let a caller fill fields one at a time. Nothing is
 * validated, and fields never set stay null.
 */
package com.huawei.snap.code.completions.trace;

import com.huawei.snap.code.completions.model.CompletionResponse;

public class ApplyFunctionCompletionPoint {
    private String requestId;

    private String commentDoc;

    private String signature;

    private String language;

    private CompletionResponse snippets;

    /**
     * Stored apart from snippets, so a trace carries both the whole offered response and the one
     * choice taken from it.
     */
    private String appliedSnippet;

    public ApplyFunctionCompletionPoint() {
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

    public void setAppliedSnippet(String appliedSnippet) {
        this.appliedSnippet = appliedSnippet;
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

    public String getAppliedSnippet() {
        return appliedSnippet;
    }
}
