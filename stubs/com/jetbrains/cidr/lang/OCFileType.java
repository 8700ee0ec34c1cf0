/*
 * Stand-in for the C/C++ language plug-in's file type of C/C++ sources and headers.
 */
package com.jetbrains.cidr.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

public final class OCFileType extends LanguageFileType {
    public static final OCFileType INSTANCE = new OCFileType();

    private OCFileType() {
        super(OCLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "ObjectiveC";
    }

    @Override
    public String getDescription() {
        return "C/C++";
    }

    @Override
    public String getDefaultExtension() {
        return "cpp";
    }

    @Override
    public Icon getIcon() {
        // Null here, unlike the plug-in's icon.
        return null;
    }
}
