/* Stand-in for the IntelliJ Platform's HighlightSeverity (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.lang.annotation;

public class HighlightSeverity implements Comparable<HighlightSeverity> {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);

    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);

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

    @Override
    public int compareTo(HighlightSeverity other) {
        return Integer.compare(myVal, other.myVal);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HighlightSeverity && ((HighlightSeverity) other).myVal == myVal
            && ((HighlightSeverity) other).myName.equals(myName);
    }

    @Override
    public int hashCode() {
        return myName.hashCode();
    }

    @Override
    public String toString() {
        return myName;
    }
}
