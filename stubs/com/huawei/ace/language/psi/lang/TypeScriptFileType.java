/*
 * Stand-in for the ArkTS language plug-in's file type of .ts/.ets sources.
 */
package com.huawei.ace.language.psi.lang;

import com.huawei.ace.language.JavaScriptLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

/**
 * Singleton file type bound to the one shared language, with default extension ts and no icon.
 */
public final class TypeScriptFileType extends LanguageFileType {
    public static final TypeScriptFileType INSTANCE = new TypeScriptFileType();

    private TypeScriptFileType() {
        super(JavaScriptLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "TypeScript";
    }

    @Override
    public String getDescription() {
        return "TypeScript/ArkTS";
    }

    @Override
    public String getDefaultExtension() {
        return "ts";
    }

    @Override
    public Icon getIcon() {
        return null;
    }
}
