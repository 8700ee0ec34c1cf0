/* Stand-in for the IDE's data context lookup (the host has no focused component, so the context is empty). */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.concurrency.Promise;

public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public Promise<DataContext> getDataContextFromFocusAsync() {
        return Promise.resolved(dataId -> null);
    }
}
