// Stand-in for the IntelliJ Platform API: something with a lifetime that Disposer ends.
package com.intellij.openapi;

@FunctionalInterface
public interface Disposable {
    void dispose();
}
