package com.huawei.code.spirit.requestfilter;

import com.huawei.codemate.codecore.requestfilter.languageSpecific.GeneralSpecificFilter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

/**
 * Filter of poor completion requests for ArkTS, loaded by name through the reflection service: besides the
 * general rules, a pause at the end of a finished import line or of a decorator is not worth a completion.
 */
public final class ArkTSRequestFilter {
    private ArkTSRequestFilter() {
    }

    /**
     * Whether a request made on a pause should be dropped.
     *
     * @param editor editor
     * @param prefix text before the caret
     * @param suffix text after the caret
     * @param file file
     * @return true to drop it
     */
    public static Boolean arkTsFilterPause(Editor editor, String prefix, String suffix, PsiFile file) {
        // This is the caret's line before the caret. On the first line lastIndexOf gives -1, so +1
        // starts at 0.
        String currentLine = prefix.substring(prefix.lastIndexOf('\n') + 1).strip();
        String restOfLine = suffix.contains("\n") ? suffix.substring(0, suffix.indexOf('\n')) : suffix;
        // Applies only when nothing but blanks follows on the line, and the import ends in a quote
        // or ';'. For example: import A from './a'
        if (restOfLine.isBlank() && currentLine.startsWith("import ")
            && (currentLine.endsWith("'") || currentLine.endsWith("\"") || currentLine.endsWith(";"))) {
            return true;
        }
        // A lone decorator such as @Foo or @Foo(1), with nothing after it on the line.
        if (restOfLine.isBlank() && currentLine.matches("@\\w+(\\(.*\\))?")) {
            return true;
        }
        // Anything else falls back to the general pause rules.
        return new GeneralSpecificFilter(prefix, suffix).filterByPause();
    }
}
