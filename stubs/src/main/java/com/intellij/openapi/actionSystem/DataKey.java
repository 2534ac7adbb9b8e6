// Stand-in for the IntelliJ Platform API: a typed key of an action's context.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
    private final String name;

    private DataKey(String name) { this.name = name; }

    public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }

    @Override
    public String toString() { return name; }
}
