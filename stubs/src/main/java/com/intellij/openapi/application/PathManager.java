// Stand-in for the IntelliJ Platform API: the IDE's system folder, from idea.system.path or a new temp folder.
package com.intellij.openapi.application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class PathManager {
    private PathManager() {}

    private static String made;

    public static synchronized String getSystemPath() {
        String set = System.getProperty("idea.system.path");
        if (set != null) return set;
        try {
            if (made == null) made = Files.createTempDirectory("idea-system").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return made;
    }
}
