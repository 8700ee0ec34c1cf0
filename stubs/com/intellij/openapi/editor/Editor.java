/* Stand-in for the IntelliJ Platform's Editor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;

public interface Editor {
    Document getDocument();

    Project getProject();

    CaretModel getCaretModel();

    SelectionModel getSelectionModel();

    ScrollingModel getScrollingModel();
}
