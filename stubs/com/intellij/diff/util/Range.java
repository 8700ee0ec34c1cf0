/* Stand-in for the IntelliJ Platform's diff Range (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.util;

/** A pair of line ranges, [start1, end1) in the first text and [start2, end2) in the second. */
public class Range {
    public final int start1;

    public final int end1;

    public final int start2;

    public final int end2;

    public Range(int start1, int end1, int start2, int end2) {
        this.start1 = start1;
        this.end1 = end1;
        this.start2 = start2;
        this.end2 = end2;
    }
}
