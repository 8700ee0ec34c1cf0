/*
 * Stand-in for the ArkTS language plug-in's extended TypeScript language: the stand-in has one language for
 * ArkTS/TypeScript/JavaScript sources, so this is that language.
 */
package com.huawei.ace.language.psi.lang;

import com.huawei.ace.language.JavaScriptLanguage;
import com.intellij.lang.Language;

public final class ExtendTypeScriptLanguage {
    public static final Language INSTANCE = JavaScriptLanguage.INSTANCE;

    private ExtendTypeScriptLanguage() {
    }
}
