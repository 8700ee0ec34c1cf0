/* Stand-in for the IntelliJ Platform's ReformatCodeRunOptions (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.actions;

/** The options of one reformat run: the text it covers. */
public class ReformatCodeRunOptions {
    private TextRangeType processingScope;

    public ReformatCodeRunOptions(TextRangeType processingScope) {
        this.processingScope = processingScope;
    }

    public ReformatCodeRunOptions setProcessingScope(TextRangeType processingScope) {
        this.processingScope = processingScope;
        return this;
    }

    public TextRangeType getTextRangeType() {
        return processingScope;
    }
}
