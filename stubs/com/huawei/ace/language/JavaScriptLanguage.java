/*
 * Stand-in for the ArkTS language plug-in's language (ArkTS/TypeScript/JavaScript sources).
 */
package com.huawei.ace.language;

import com.intellij.lang.Language;

public final class JavaScriptLanguage extends Language {
    public static final JavaScriptLanguage INSTANCE = new JavaScriptLanguage();

    private JavaScriptLanguage() {
        super("JavaScript");
    }
}
