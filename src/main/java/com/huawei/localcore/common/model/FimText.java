package com.huawei.localcore.common.model;

/**
 * fimAboveText and fimBelowText for FIM inference
 *
 */
public class FimText {

    // current line fim上侧文本
    private String fimAboveText;

    // current line fim下侧文本
    private String fimBelowText;

    /**
     * constructor
     * @param fimAboveText fim上侧文本
     * @param fimBelowText fim下侧文本
     */
    public FimText(String fimAboveText, String fimBelowText) {
        // Either text may be null, since nothing is checked.
        this.fimAboveText = fimAboveText;
        this.fimBelowText = fimBelowText;
    }

    /**
     * get fimAboveText
     * @return fimAboveText
     */
    public String getFimAboveText() {
        return fimAboveText;
    }

    /**
     * get fimBelowText
     * @return fimBelowText
     */
    public String getFimBelowText() {
        return fimBelowText;
    }
}
