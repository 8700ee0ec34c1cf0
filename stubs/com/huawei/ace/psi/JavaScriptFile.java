/*
 * Stand-in for the ArkTS language plug-in's PSI file of an ArkTS/TypeScript source.
 */
package com.huawei.ace.psi;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.language.psi.lang.TypeScriptFileType;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;

public class JavaScriptFile extends PsiFileBase {
    public JavaScriptFile(FileViewProvider viewProvider) {
        super(viewProvider, JavaScriptLanguage.INSTANCE);
    }

    @Override
    public FileType getFileType() {
        return TypeScriptFileType.INSTANCE;
    }

    /** Sources in the IDE can be edited; the core's local files all report read-only. */
    @Override
    public boolean isWritable() {
        return true;
    }
}
