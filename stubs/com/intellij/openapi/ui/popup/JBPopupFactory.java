/* Stand-in for the IntelliJ Platform's JBPopupFactory (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui.popup;

/** Makes the host's list popups. */
public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    /**
     * preferableFocusComponent is ignored, unlike the platform's.
     */
    public ComponentPopupBuilder createComponentPopupBuilder(javax.swing.JComponent content,
        javax.swing.JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder(content);
    }

    public ListPopup createListPopup(ListPopupStep<?> step) {
        return new ListPopup(step);
    }
}
