/* Stand-in for the IntelliJ Platform's DocumentUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util;

public class DocumentUtil {
    /** Runs a document change; the host keeps no undo history, so it needs no undo-transparent wrapping. */
    public static void writeInRunUndoTransparentAction(Runnable runnable) {
        runnable.run();
    }
}
