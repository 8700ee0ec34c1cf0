/* Stand-in for the IntelliJ Platform's MergingUpdateQueue (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui.update;

import javax.swing.JComponent;

/** A queue that merges updates arriving within a time span; the plug-in only creates it. */
public class MergingUpdateQueue {
    private final String name;

    private final int mergingTimeSpan;

    public MergingUpdateQueue(String name, int mergingTimeSpan, boolean isActive, JComponent modalityStateComponent) {
        this.name = name;
        this.mergingTimeSpan = mergingTimeSpan;
    }

    @Override
    public String toString() {
        return name + " (" + mergingTimeSpan + " ms)";
    }
}
