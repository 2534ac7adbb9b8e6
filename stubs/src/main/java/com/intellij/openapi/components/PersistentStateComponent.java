// Stand-in for the IntelliJ Platform API: a service whose state the IDE keeps (here in memory for the run).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
