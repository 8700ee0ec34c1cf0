/*
 * Holds inclusive start and end lines of a parsed node and tests containment, which MethodElement
 * uses to assign statements to methods.
 */
package com.huawei.aicoder.ut.ut.ast;

import com.github.javaparser.Range;

public class ElementRange {
    private final int startLine;
    private final int endLine;

    public ElementRange(int startLine, int endLine) {
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public ElementRange(Range range) {
        this.startLine = range.begin.line;
        this.endLine = range.end.line;
    }

    /**
     * For example, a span of 10 to 20 contains 12 to 15 and 20 to 20, but not 18 to 22.
     */
    public boolean inRange(ElementRange range) {
        return this.startLine <= range.startLine && this.endLine >= range.endLine;
    }
}
