/* Stand-in for the IntelliJ Platform's DiffRequestPanel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

/** A panel that shows a diff request. */
public interface DiffRequestPanel extends Disposable {
    void setRequest(DiffRequest request);

    JComponent getComponent();
}
