// Stand-in for the IntelliJ Platform API: the plugins found as META-INF/plugin.xml on the class path.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;

public final class PluginManagerCore {
    private PluginManagerCore() {}

    private static List<IdeaPluginDescriptor> loaded;

    public static synchronized List<IdeaPluginDescriptor> plugins() {
        if (loaded != null) return loaded;
        List<IdeaPluginDescriptor> out = new ArrayList<>();
        try {
            // The parser here is not XInclude-aware, so any xi:include in a plugin.xml stays
            // unexpanded, unlike the IDE, which merges included descriptor files.
            for (URL u : Collections.list(PluginManagerCore.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
                try (InputStream in = u.openStream()) {
                    out.add(new IdeaPluginDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read META-INF/plugin.xml", e);
        }
        return loaded = out;
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        for (IdeaPluginDescriptor d : plugins()) if (id.getIdString().equals(d.getPluginId())) return d;
        return null;
    }

    /** The given attribute of every element of a kind in all plugins, e.g. the registered services. */
    public static Set<String> registered(String tag, String attribute) {
        return plugins().stream().flatMap(d -> d.elements(tag).stream())
                .map((Element e) -> e.getAttribute(attribute)).collect(Collectors.toSet());
    }
}
