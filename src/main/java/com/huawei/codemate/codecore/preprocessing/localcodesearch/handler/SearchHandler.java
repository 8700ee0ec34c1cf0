/*
 * Declares one search operation over an IDE project and editor, taking an integer searchNum and
 * returning a string result.
 */
package com.huawei.codemate.codecore.preprocessing.localcodesearch.handler;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public interface SearchHandler {

    String doSearch(Project project, Editor editor, int searchNum);

}
