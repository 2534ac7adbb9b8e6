// Stand-in for the IntelliJ Platform API: a message bus topic, named by its listener interface.
package com.intellij.util.messages;

public final class Topic<L> {
    private final Class<L> listener;

    public Topic(Class<L> listener) { this.listener = listener; }

    public Class<L> getListenerClass() { return listener; }
}
