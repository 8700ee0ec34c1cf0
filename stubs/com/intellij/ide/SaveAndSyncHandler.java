/* Stand-in for the IDE's save-and-refresh service. The host's files come from the core's local file system, which reads them from disk each time, so there is nothing to refresh. */
package com.intellij.ide;

public class SaveAndSyncHandler {
    private static final SaveAndSyncHandler INSTANCE = new SaveAndSyncHandler();

    public static SaveAndSyncHandler getInstance() {
        return INSTANCE;
    }

    public void refreshOpenFiles() {
    }
}
