/* Stand-in for the IDE's content factory (an application service; the host registers it). */
package com.intellij.ui.content;

import com.intellij.openapi.application.ApplicationManager;

import javax.swing.JComponent;

public class ContentFactory {
    public static ContentFactory getInstance() {
        return ApplicationManager.getApplication().getService(ContentFactory.class);
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component, displayName);
    }
}
