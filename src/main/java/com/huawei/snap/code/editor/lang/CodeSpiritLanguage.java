package com.huawei.snap.code.editor.lang;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Maps an IntelliJ file type to a supported language by case-insensitive match of the file
 * type name against the constant names; anything else is UNSUPPORT.
 */
public enum CodeSpiritLanguage {
    JAVA,
    PYTHON,
    UNSUPPORT;



    @NotNull
    public static CodeSpiritLanguage of(VirtualFile virtualFile) {
        CodeSpiritLanguage language;
        final String fileTypeStr = virtualFile.getFileType().getName();
        CodeSpiritLanguage[] languages = CodeSpiritLanguage.values();
        for (CodeSpiritLanguage id : languages) {
            // Only a file type named "JAVA" or "PYTHON", in any letter case, matches, so other
            // names fall through to UNSUPPORT.
            if (id.name().equalsIgnoreCase(fileTypeStr)) {
                language = id;
                return language;
            }
        }
        return UNSUPPORT;
    }

}
