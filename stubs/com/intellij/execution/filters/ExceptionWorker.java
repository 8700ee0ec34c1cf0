/* Stand-in for the IntelliJ Platform's ExceptionWorker (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.filters;

import com.intellij.openapi.util.TextRange;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExceptionWorker {
    private static final Pattern FRAME = Pattern.compile(
        "(\\s*at\\s+)(?:[^\\s/(]+/)*([\\p{L}_$][\\p{L}\\p{N}_$.]*)\\.([\\p{L}_$<][\\p{L}\\p{N}_$<>]*)"
            + "\\(([^():]*?)(?::(\\d+))?\\)\\s*(?:~?\\[.*])?\\s*");

    /** A stack frame line: ranges in the line of the class name, method name and "File.java:10" part. */
    public static class ParsedLine {
        public final TextRange classFqnRange;

        public final TextRange methodNameRange;

        public final TextRange fileLineRange;

        public final String fileName;

        public final int lineNumber;

        ParsedLine(TextRange classFqnRange, TextRange methodNameRange, TextRange fileLineRange, String fileName,
            int lineNumber) {
            this.classFqnRange = classFqnRange;
            this.methodNameRange = methodNameRange;
            this.fileLineRange = fileLineRange;
            this.fileName = fileName;
            this.lineNumber = lineNumber;
        }
    }

    /** Parses "at pkg.Cls.method(Cls.java:10)"; null when the line is no frame. The file name is null for native or unknown sources. */
    public static ParsedLine parseExceptionLine(String line) {
        Matcher matcher = FRAME.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        String source = matcher.group(4);
        boolean hasFile = matcher.group(5) != null && source.contains(".");
        int lineNumber = hasFile ? Integer.parseInt(matcher.group(5)) : -1;
        TextRange fileLine = new TextRange(matcher.start(4), matcher.group(5) != null ? matcher.end(5) : matcher.end(4));
        return new ParsedLine(new TextRange(matcher.start(2), matcher.end(2)),
            new TextRange(matcher.start(3), matcher.end(3)), fileLine, hasFile ? source : null, lineNumber);
    }
}
