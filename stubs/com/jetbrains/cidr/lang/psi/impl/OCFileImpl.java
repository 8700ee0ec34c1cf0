/*
 * Stand-in for the C/C++ language plug-in's PSI file of a C/C++ source or header.
 */
package com.jetbrains.cidr.lang.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.jetbrains.cidr.lang.OCFileType;
import com.jetbrains.cidr.lang.OCLanguage;
import com.jetbrains.cidr.lang.psi.OCFile;

public class OCFileImpl extends PsiFileBase implements OCFile {
    public OCFileImpl(FileViewProvider viewProvider) {
        super(viewProvider, OCLanguage.INSTANCE);
    }

    @Override
    public FileType getFileType() {
        return OCFileType.INSTANCE;
    }

    /** The file's name without its extension (the class a source file is named after). */
    public String getMainClassName() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Sources in the IDE can be edited; the core's local files all report read-only. */
    @Override
    public boolean isWritable() {
        // Always true here, whatever the file; the platform's PSI file reports its virtual file's
        // writability.
        return true;
    }
}
