/* Stand-in for the IDE's tool window content (a tab): its component, display name and disposer. */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

/**
 * This stub is a concrete class, unlike the platform, where Content is an interface that
 * ContentFactory creates.
 */
public class Content {
    private final JComponent component;

    private String displayName;

    private Disposable disposer;

    public Content(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisposer(Disposable disposer) {
        this.disposer = disposer;
    }

    public Disposable getDisposer() {
        return disposer;
    }

    void release() {
        if (disposer != null) {
            Disposer.dispose(disposer);
        }
    }
}
