package com.huawei.codeelf.common.util;

import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Popup helpers for the IDE frame.
 */
public class IdePopupUtil {
    private IdePopupUtil() {
    }

    /**
     * Closes the open popups (context menus and the popup lists shown from them), so a chat or inline view that opens
     * next is not hidden under them.
     */
    public static void closeAllPopups() {
        // Swing menu state may only be touched on the event thread. From any other thread the
        // close is queued and happens after this returns.
        if (SwingUtilities.isEventDispatchThread()) {
            MenuSelectionManager.defaultManager().clearSelectedPath();
        } else {
            SwingUtilities.invokeLater(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
        }
    }
}
