/*
 * Stand-in for the Python plug-in's PSI file of a Python source.
 */
package com.jetbrains.python.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.PythonFileType;
import com.jetbrains.python.PythonLanguage;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyFile;
import com.jetbrains.python.psi.PyFunction;

import java.util.List;

/**
 * Python PSI file whose top-level functions and classes are its direct children of those types.
 */
public class PyFileImpl extends PsiFileBase implements PyFile {
    public PyFileImpl(FileViewProvider viewProvider) {
        super(viewProvider, PythonLanguage.INSTANCE);
    }

    @Override
    public FileType getFileType() {
        return PythonFileType.INSTANCE;
    }

    /**
     * Always true in this stub, whatever the writability of the underlying virtual file.
     */
    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public List<PyFunction> getTopLevelFunctions() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, PyFunction.class);
    }

    @Override
    public List<PyClass> getTopLevelClasses() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, PyClass.class);
    }
}
