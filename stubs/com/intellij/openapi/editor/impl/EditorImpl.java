/* Stand-in for the IntelliJ Platform's EditorImpl (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.UserDataHolderBase;

/** The IDE's own editor class: an editor with user data, whose data context gives its project, itself, its caret and its file. */
public abstract class EditorImpl extends UserDataHolderBase implements EditorEx {
    public DataContext getDataContext() {
        return dataId -> {
            if (CommonDataKeys.PROJECT.getName().equals(dataId)) {
                return getProject();
            }
            if (CommonDataKeys.EDITOR.getName().equals(dataId)) {
                return this;
            }
            if (CommonDataKeys.CARET.getName().equals(dataId)) {
                return getCaretModel().getCurrentCaret();
            }
            if (CommonDataKeys.VIRTUAL_FILE.getName().equals(dataId)) {
                return FileDocumentManager.getInstance().getFile(getDocument());
            }
            return null;
        };
    }
}
