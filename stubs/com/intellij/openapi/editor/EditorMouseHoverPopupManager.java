/* Stand-in for the IDE's hover pop-up of an editor: showing a highlight's tooltip prints it. */
package com.intellij.openapi.editor;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;

public class EditorMouseHoverPopupManager {
    private static final EditorMouseHoverPopupManager INSTANCE = new EditorMouseHoverPopupManager();

    public static EditorMouseHoverPopupManager getInstance() {
        return INSTANCE;
    }

    public void showInfoTooltip(Editor editor, HighlightInfo info, int offset, boolean requestFocus,
        boolean showImmediately) {
        // The editor and both flags are ignored, and nothing pops up.
        host.Host.print("tooltip", "at " + offset + ": " + info.getDescription());
    }
}
