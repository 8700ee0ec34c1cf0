/* Stand-in for the IntelliJ Platform's EditorActionUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.actions;

/** Word starts and ends in editor text, optionally at camel humps. */
public final class EditorActionUtil {
    private EditorActionUtil() {
    }

    public static boolean isWordStart(CharSequence text, int offset, boolean isCamel) {
        char prev = offset > 0 ? text.charAt(offset - 1) : 0;
        char current = offset < text.length() ? text.charAt(offset) : 0;
        boolean prevPart = Character.isJavaIdentifierPart(prev);
        boolean currentPart = Character.isJavaIdentifierPart(current);
        if (!prevPart && currentPart) {
            return true;
        }
        if (isCamel && prevPart && currentPart && isHump(text, offset)) {
            return true;
        }
        return (prev == 0 || Character.isWhitespace(prev) || prevPart) && current != 0
            && !Character.isWhitespace(current) && !currentPart;
    }

    public static boolean isWordEnd(CharSequence text, int offset, boolean isCamel) {
        char prev = offset > 0 ? text.charAt(offset - 1) : 0;
        char current = offset < text.length() ? text.charAt(offset) : 0;
        boolean prevPart = Character.isJavaIdentifierPart(prev);
        boolean currentPart = Character.isJavaIdentifierPart(current);
        if (prevPart && !currentPart) {
            return true;
        }
        if (isCamel && prevPart && currentPart && isHump(text, offset)) {
            return true;
        }
        return prev != 0 && !Character.isWhitespace(prev) && !prevPart
            && (current == 0 || Character.isWhitespace(current) || currentPart);
    }

    /** A camel hump between offset - 1 and offset: "aB", "_a", "a_", "1a", or "ABc" before the "B". */
    private static boolean isHump(CharSequence text, int offset) {
        char prev = text.charAt(offset - 1);
        char current = text.charAt(offset);
        if (Character.isLowerCase(prev) && Character.isUpperCase(current)) {
            return true;
        }
        if ((prev == '_') != (current == '_') || Character.isDigit(prev) != Character.isDigit(current)) {
            return true;
        }
        return Character.isUpperCase(prev) && Character.isUpperCase(current) && offset + 1 < text.length()
            && Character.isLowerCase(text.charAt(offset + 1));
    }
}
