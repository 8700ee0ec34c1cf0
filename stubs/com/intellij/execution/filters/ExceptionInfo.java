/* Stand-in for the IntelliJ Platform's ExceptionInfo (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.filters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The exception named on a console line such as "Caused by: java.io.IOException: gone". */
public class ExceptionInfo {
    private static final Pattern MESSAGE = Pattern.compile(
        "^(?:Caused by: |Suppressed: |Exception in thread \"[^\"]*\" )?"
            + "((?:[\\p{L}_$][\\p{L}\\p{N}_$]*\\.)+\\p{Lu}[\\p{L}\\p{N}_$]*)(?::\\s?(.*)|\\s*)$");

    private final int classNameOffset;

    private final String exceptionClassName;

    private final String exceptionMessage;

    public ExceptionInfo(int classNameOffset, String exceptionClassName, String exceptionMessage) {
        this.classNameOffset = classNameOffset;
        this.exceptionClassName = exceptionClassName;
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Parses a line holding an exception name; textEndOffset is the console offset of the line's end.
     * Returns null when the line names no exception.
     */
    public static ExceptionInfo parseMessage(String line, int textEndOffset) {
        String trimmed = line.stripTrailing().stripLeading();
        Matcher matcher = MESSAGE.matcher(trimmed);
        if (!matcher.matches()) {
            return null;
        }
        int lead = line.indexOf(trimmed);
        int lineStart = textEndOffset - line.length();
        return new ExceptionInfo(lineStart + lead + matcher.start(1), matcher.group(1), matcher.group(2));
    }

    public int getClassNameOffset() {
        return classNameOffset;
    }

    public String getExceptionClassName() {
        return exceptionClassName;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
