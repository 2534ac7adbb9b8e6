// Stand-in for the IntelliJ Platform API: the parent-child tree of Disposables.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Disposer {
    private Disposer() {}

    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new IdentityHashMap<>());

    /** A child of an already disposed parent is disposed at once, as in the IDE. */
    public static void register(Disposable parent, Disposable child) {
        boolean now;
        synchronized (CHILDREN) {
            now = DISPOSED.contains(parent);
            if (!now) CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
        }
        if (now) dispose(child);
    }

    /** Children first, newest first, then the parent itself; each only once. */
    public static void dispose(Disposable d) {
        List<Disposable> kids;
        synchronized (CHILDREN) {
            if (!DISPOSED.add(d)) return;
            kids = CHILDREN.remove(d);
        }
        if (kids != null) for (int i = kids.size() - 1; i >= 0; i--) dispose(kids.get(i));
        d.dispose();
    }

    public static boolean isDisposed(Disposable d) {
        synchronized (CHILDREN) { return DISPOSED.contains(d); }
    }
}
