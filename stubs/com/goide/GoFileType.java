/*
 * Stand-in for the Go language plug-in's file type of Go sources.
 */
package com.goide;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

/**
 * Gives no icon, unlike the real Go file type.
 */
public final class GoFileType extends LanguageFileType {
    public static final GoFileType INSTANCE = new GoFileType();

    private GoFileType() {
        super(GoLanguage.INSTANCE);
    }

    @Override
    public String getName() {
        return "Go";
    }

    @Override
    public String getDescription() {
        return "Go";
    }

    @Override
    public String getDefaultExtension() {
        return "go";
    }

    @Override
    public Icon getIcon() {
        return null;
    }
}
