// Stand-in for the IntelliJ Platform API: a loaded plugin, read from its META-INF/plugin.xml.
package com.intellij.ide.plugins;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public final class IdeaPluginDescriptor {
    private final Element root;

    IdeaPluginDescriptor(Element root) { this.root = root; }

    private String text(String tag) {
        NodeList n = root.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
    }

    public String getPluginId() { return text("id"); }

    public String getVersion() { return text("version"); }

    public String getName() { return text("name"); }

    /** The host's part: every element of a kind, e.g. toolWindow or action. */
    public List<Element> elements(String tag) {
        NodeList n = root.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < n.getLength(); i++) out.add((Element) n.item(i));
        return out;
    }
}
