// Stand-in for the IntelliJ Platform API: a tool window's tabs.
package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();

    public void addContent(Content c) { contents.add(c); }

    public List<Content> getContents() { return contents; }
}
