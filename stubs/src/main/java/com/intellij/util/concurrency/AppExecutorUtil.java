// Stand-in for the IntelliJ Platform API: the one shared scheduled executor, on daemon threads.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
    private AppExecutorUtil() {}

    private static final ScheduledExecutorService SCHEDULED = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "scheduled");
        t.setDaemon(true);
        return t;
    });

    public static ScheduledExecutorService getAppScheduledExecutorService() { return SCHEDULED; }
}
