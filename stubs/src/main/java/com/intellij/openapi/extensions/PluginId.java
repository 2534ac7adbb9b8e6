// Stand-in for the IntelliJ Platform API: a plugin's id.
package com.intellij.openapi.extensions;

public record PluginId(String id) {
    public static PluginId getId(String id) { return new PluginId(id); }

    public String getIdString() { return id; }
}
