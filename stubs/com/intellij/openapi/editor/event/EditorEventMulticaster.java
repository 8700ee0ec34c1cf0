/* Stand-in for the IntelliJ Platform's editor event multicaster: listeners of all editors' events. */
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;

public interface EditorEventMulticaster {
    void addSelectionListener(SelectionListener listener, Disposable parentDisposable);

    void removeSelectionListener(SelectionListener listener);
}
