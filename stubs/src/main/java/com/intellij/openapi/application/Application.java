// Stand-in for the IntelliJ Platform API: pooled threads, the Swing event thread, application services
// and the application message bus.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.util.messages.MessageBus;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Application {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pooled");
        t.setDaemon(true);
        return t;
    });
    private final MessageBus bus = new MessageBus();
    private final ServiceContainer services = new ServiceContainer("applicationService", null);

    Application() {}

    public Future<?> executeOnPooledThread(Runnable r) { return pool.submit(r); }

    public void invokeLater(Runnable r) { EventQueue.invokeLater(r); }

    public void invokeAndWait(Runnable r) {
        if (EventQueue.isDispatchThread()) { r.run(); return; }
        try {
            EventQueue.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error er) throw er;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public <T> T getService(Class<T> type) { return services.get(type, true); }

    public MessageBus getMessageBus() { return bus; }
}
