// Stand-in for the IntelliJ Platform API: marks a part that works while the IDE indexes.
package com.intellij.openapi.project;

public interface DumbAware {
}
