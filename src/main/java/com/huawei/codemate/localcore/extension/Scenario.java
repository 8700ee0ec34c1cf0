/*
 * Names the three processing stages an extension can support, each with the string type that
 * getType returns.
 */
package com.huawei.codemate.localcore.extension;

public enum Scenario {
    PREPROCESSING("pre-process"),
    POSTPROCESSINGSTREAM("post-process-stream"),
    POSTPROCESSINGAFTERSTREAM("post-process-afterstream");

    private final String type;

    Scenario(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
