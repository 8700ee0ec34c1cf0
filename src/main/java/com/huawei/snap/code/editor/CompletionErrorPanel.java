/*
 * Panel that shows the given tips string as its empty-state text.
 */
package com.huawei.snap.code.editor;

import com.intellij.ui.components.JBPanelWithEmptyText;

public class CompletionErrorPanel extends JBPanelWithEmptyText {

    public CompletionErrorPanel(String tips) {
        withEmptyText(tips);
    }
}
