// Stand-in for the IntelliJ Platform API: registry keys, read from system properties of the same name.
package com.intellij.openapi.util.registry;

public final class Registry {
    private Registry() {}

    public static int intValue(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
