// Stand-in for the IntelliJ Platform API: takes one value.
package com.intellij.util;

@FunctionalInterface
public interface Consumer<T> {
    void consume(T t);
}
