/*
 * Part of the host stand-in: loads the plug-in as the IDE does, through a plug-in class loader that knows the plug-in's
 * descriptor (id, name, version from META-INF/plugin.xml), so the plug-in's own code finds its descriptor from its
 * class loader. The host restarts its main inside that loader.
 */
package host;

import com.intellij.ide.plugins.IdeaPluginDependency;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HostPlugin implements IdeaPluginDescriptor {
    private final Element plugin;

    private ClassLoader classLoader;

    private HostPlugin(Element plugin) {
        this.plugin = plugin;
    }

    /** Runs Host.main again in a plug-in class loader over the same class path. */
    static void relaunch(String[] args) throws Exception {
        ClassLoader current = Host.class.getClassLoader();
        List<URL> urls = new ArrayList<>();
        if (current instanceof URLClassLoader urlLoader) {
            urls.addAll(List.of(urlLoader.getURLs()));
        } else {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        HostPlugin descriptor;
        try (InputStream in = current.getResourceAsStream("META-INF/plugin.xml")) {
            descriptor = new HostPlugin(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement());
        }
        PluginClassLoader loader = new PluginClassLoader(urls.toArray(new URL[0]), new SharedTypes(current),
            descriptor);
        descriptor.classLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(Host.class.getName(), true, loader).getMethod("main", String[].class).invoke(null,
            (Object) args);
    }

    private String text(String tag) {
        NodeList nodes = plugin.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private String ideaVersion(String attribute) {
        NodeList nodes = plugin.getElementsByTagName("idea-version");
        String value = nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute(attribute);
        return value.isEmpty() ? null : value;
    }

    @Override
    public PluginId getPluginId() {
        return PluginId.getId(text("id"));
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return classLoader;
    }

    @Override
    public Path getPluginPath() {
        return Paths.get(System.getProperty("idea.plugins.path", System.getProperty("java.io.tmpdir")),
            getPluginId().getIdString());
    }

    @Override
    public String getName() {
        return text("name");
    }

    @Override
    public String getVersion() {
        return text("version");
    }

    @Override
    public String getSinceBuild() {
        return ideaVersion("since-build");
    }

    @Override
    public String getUntilBuild() {
        return ideaVersion("until-build");
    }

    @Override
    public List<IdeaPluginDependency> getDependencies() {
        return List.of();
    }

    /**
     * Parent of the plug-in class loader: the JDK, plus the few types the host's loader and the plug-in must share
     * (the class loader and descriptor types the plug-in casts its loader to).
     */
    private static final class SharedTypes extends ClassLoader {
        private static final List<String> SHARED = List.of("com.intellij.ide.plugins.cl.", "host.HostPlugin",
            "com.intellij.ide.plugins.IdeaPluginDescriptor", "com.intellij.ide.plugins.IdeaPluginDependency",
            "com.intellij.openapi.extensions.PluginDescriptor", "com.intellij.openapi.extensions.PluginId");

        private final ClassLoader hostLoader;

        SharedTypes(ClassLoader hostLoader) {
            super(ClassLoader.getPlatformClassLoader());
            this.hostLoader = hostLoader;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            for (String shared : SHARED) {
                if (name.startsWith(shared)) {
                    return hostLoader.loadClass(name);
                }
            }
            return super.loadClass(name, resolve);
        }
    }
}
