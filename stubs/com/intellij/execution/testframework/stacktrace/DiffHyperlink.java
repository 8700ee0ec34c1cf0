/* Stand-in for the IntelliJ Platform's DiffHyperlink (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.testframework.stacktrace;

/** Expected and actual values of a failed assertion. */
public class DiffHyperlink {
    private final String expected;

    private final String actual;

    public DiffHyperlink(String expected, String actual) {
        this.expected = expected;
        this.actual = actual;
    }

    public String getLeft() {
        return expected;
    }

    public String getRight() {
        return actual;
    }
}
