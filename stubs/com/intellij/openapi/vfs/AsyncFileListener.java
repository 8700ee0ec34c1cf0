/* Stand-in for the IntelliJ Platform's AsyncFileListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

/** Looks at file events first and returns what to do before and after they are applied (null: nothing). */
public interface AsyncFileListener {
    ChangeApplier prepareChange(List<? extends VFileEvent> events);

    interface ChangeApplier {
        default void beforeVfsChange() {
        }

        default void afterVfsChange() {
        }
    }
}
