/* Stand-in for the IDE's highlight severity (name and level). */
package com.intellij.lang.annotation;

public class HighlightSeverity implements Comparable<HighlightSeverity> {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);

    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK_WARNING", 200);

    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);

    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    public final String myName;

    public final int myVal;

    public HighlightSeverity(String name, int value) {
        this.myName = name;
        this.myVal = value;
    }

    public String getName() {
        return myName;
    }

    /**
     * There is no equals or hashCode in this stub, so two severities with the same name and level
     * are not equal, unlike the IDE's class, which compares both.
     */
    @Override
    public int compareTo(HighlightSeverity other) {
        return Integer.compare(myVal, other.myVal);
    }

    @Override
    public String toString() {
        return myName;
    }
}
