/* Stand-in for the IntelliJ Platform's FileTemplate (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.ide.fileTemplates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A file template: text with ${NAME} variables and "#if (${VAR})...#end" lines kept only when the variable is set. */
public class FileTemplate {
    /**
     * Handles only one-line #if blocks, tested on their first variable alone; the platform runs
     * full Velocity.
     */
    private static final Pattern IF_LINE = Pattern.compile("#if \\(\\$\\{(\\w+)}[^)]*\\)(.*?)#end");

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

    private final String name;

    private final String text;

    public FileTemplate(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getText(Map<String, Object> attributes) throws java.io.IOException {
        StringBuffer conditional = new StringBuffer();
        Matcher ifMatcher = IF_LINE.matcher(text);
        while (ifMatcher.find()) {
            Object value = attributes.get(ifMatcher.group(1));
            String kept = value == null || String.valueOf(value).isEmpty() ? "" : ifMatcher.group(2);
            ifMatcher.appendReplacement(conditional, Matcher.quoteReplacement(kept));
        }
        ifMatcher.appendTail(conditional);
        StringBuffer merged = new StringBuffer();
        Matcher matcher = VARIABLE.matcher(conditional);
        while (matcher.find()) {
            Object value = attributes.get(matcher.group(1));
            matcher.appendReplacement(merged, Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
        }
        matcher.appendTail(merged);
        return merged.toString();
    }
}
