// Stand-in for the IntelliJ Platform API: subscribers by topic; publishing calls every subscriber.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
    final Map<Topic<?>, List<Object>> subscribers = new ConcurrentHashMap<>();

    /** The connection ends, and its subscriptions with it, when parent is disposed. */
    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection c = new MessageBusConnection(this);
        Disposer.register(parent, c);
        return c;
    }

    /** A listener that hands each call on to every current subscriber of the topic. */
    public <L> L syncPublisher(Topic<L> topic) {
        Class<L> type = topic.getListenerClass();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == args[0] : m.invoke(this, args);
            for (Object s : subscribers.getOrDefault(topic, List.of())) {
                try {
                    m.invoke(s, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return null;
        }));
    }

    void add(Topic<?> topic, Object listener) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }
}
