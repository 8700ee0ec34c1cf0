/* Stand-in for the IDE's component whose state the IDE saves and loads. */
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {
    }

    default void initializeComponent() {
    }
}
