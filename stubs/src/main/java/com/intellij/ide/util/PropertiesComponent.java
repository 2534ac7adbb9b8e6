// Stand-in for the IntelliJ Platform API: application-wide key-value store, kept in memory for the run.
package com.intellij.ide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PropertiesComponent {
    private static final PropertiesComponent INSTANCE = new PropertiesComponent();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PropertiesComponent getInstance() { return INSTANCE; }

    public String getValue(String key) { return values.get(key); }

    public void setValue(String key, String value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }
}
