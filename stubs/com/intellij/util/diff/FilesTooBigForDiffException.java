/* Stand-in for the IntelliJ Platform's FilesTooBigForDiffException, which the core jar's PSI reparse refers to but lacks. */
package com.intellij.util.diff;

public class FilesTooBigForDiffException extends Exception {
    public FilesTooBigForDiffException() {
        super("Files are too big to compare");
    }
}
