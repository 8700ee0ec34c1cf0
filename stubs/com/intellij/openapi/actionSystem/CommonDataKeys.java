/* Stand-in for the IntelliJ Platform's CommonDataKeys (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CommonDataKeys {
    public static final DataKey<Project> PROJECT = DataKey.create("project");

    public static final DataKey<Editor> EDITOR = DataKey.create("editor");

    public static final DataKey<Caret> CARET = DataKey.create("caret");

    public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");

    public static final DataKey<VirtualFile[]> VIRTUAL_FILE_ARRAY = DataKey.create("virtualFileArray");

    public static final DataKey<PsiElement> PSI_ELEMENT = DataKey.create("psi.Element");

    public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
}
