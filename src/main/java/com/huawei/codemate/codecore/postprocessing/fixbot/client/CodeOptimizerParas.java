/*
 * An immutable value that carries a file path, the text above and below a position, and that
 * position's start line and column; there are no setters, so the constructor fixes every field.
 */
package com.huawei.codemate.codecore.postprocessing.fixbot.client;

public class CodeOptimizerParas {
    private String filePath = "";
    private String aboveText = "";
    private String belowText = "";
    private int startLine = 0;
    private int startColumn = 0;

    public String getFilePath() {
        return filePath;
    }

    public String getAboveText() {
        return aboveText;
    }

    public String getBelowText() {
        return belowText;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartColumn() {
        return startColumn;
    }

    /**
     * All five fields are overwritten here, so the empty-string and zero defaults never survive
     * construction.
     */
    public CodeOptimizerParas(String filePath,
        String aboveText,
        String belowText,
        int startLine,
        int startColumn) {
        this.filePath = filePath;
        this.aboveText = aboveText;
        this.belowText = belowText;
        this.startLine = startLine;
        this.startColumn = startColumn;
    }
}
