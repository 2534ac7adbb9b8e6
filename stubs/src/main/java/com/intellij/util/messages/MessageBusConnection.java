// Stand-in for the IntelliJ Platform API: a set of subscriptions that ends together.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    private final List<Map.Entry<Topic<?>, Object>> mine = new ArrayList<>();

    MessageBusConnection(MessageBus bus) { this.bus = bus; }

    public synchronized <L> void subscribe(Topic<L> topic, L handler) {
        bus.add(topic, handler);
        mine.add(Map.entry(topic, handler));
    }

    @Override
    public synchronized void dispose() {
        // Removes the first equal handler per topic, even another connection's, unlike IntelliJ.
        for (Map.Entry<Topic<?>, Object> e : mine) bus.subscribers.get(e.getKey()).remove(e.getValue());
        mine.clear();
    }
}
