/*
 * The result an extension returns from a postprocess hook. It holds the processed text, whether
 * generation should stop, whether the general postprocess should still run, and extra post
 * parameters as a string. There are no setters, so the values stay as set by the constructor.
 */
package com.huawei.codemate.localcore.extension.response;

public class ExtensionPostprocessResponse {
    private static final String version = "1.0";

    private String processedContent;
    private boolean shouldTerminateGeneration;

    /**
     * Defaults to true, so a response built with the two-argument constructor keeps the general
     * postprocess on.
     */
    private boolean needGeneralPostprocess = true;
    /**
     * Defaults to an empty string, so the constructors that do not take postParams never leave it
     * null.
     */
    private String postParams = "";

    public ExtensionPostprocessResponse(String processedContent, boolean shouldTerminateGeneration) {
        this.processedContent = processedContent;
        this.shouldTerminateGeneration = shouldTerminateGeneration;
    }

    public ExtensionPostprocessResponse(String processedContent, boolean shouldTerminateGeneration, boolean needGeneralPostprocess) {
        this.processedContent = processedContent;
        this.shouldTerminateGeneration = shouldTerminateGeneration;
        this.needGeneralPostprocess = needGeneralPostprocess;
    }

    /**
     * This is the only constructor that sets postParams, and it stores the value passed even if
     * that value is null.
     */
    public ExtensionPostprocessResponse(String processedContent, boolean shouldTerminateGeneration, boolean needGeneralPostprocess, String postParams) {
        this.processedContent = processedContent;
        this.shouldTerminateGeneration = shouldTerminateGeneration;
        this.needGeneralPostprocess = needGeneralPostprocess;
        this.postParams = postParams;
    }

    public String getProcessedContent() {
        return processedContent;
    }

    public boolean isShouldTerminateGeneration() {
        return shouldTerminateGeneration;
    }

    public boolean isNeedGeneralPostprocess() {
        return needGeneralPostprocess;
    }

    public String getPostParams() {
        return postParams;
    }
}
