/*
 * Part of the host stand-in: loads the plug-in as the IDE does, through a plug-in class loader that knows the plug-in's
 * descriptor (id, name, version from META-INF/plugin.xml), so the plug-in's own code finds its descriptor from its
 * class loader. The host restarts its main inside that loader. It also chooses the IDE the host plays (its build's
 * product code, its name) and the plug-ins that IDE bundles, whose class loaders the plug-in's class loader delegates
 * to, as it does to the plug-ins it depends on in the IDE.
 */
package host;

import com.intellij.ide.plugins.IdeaPluginDependency;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class HostPlugin implements IdeaPluginDescriptor {
    /** The build of the IDE the host plays, after its product code (build.txt). */
    private static final String BUILD = "251.23774";

    /**
     * The IDEs the host can play, by product code: the name the IDE gives itself, then the id and name of each plug-in
     * it bundles that the plug-in asks for, besides the Git plug-in, which every one of them bundles.
     */
    private static final Map<String, List<String>> EDITIONS = Map.of(
        "IC", List.of("IntelliJ IDEA", "com.intellij.java", "Java"),
        "IU", List.of("IntelliJ IDEA", "com.intellij.java", "Java"),
        "PC", List.of("PyCharm", "PythonCore", "Python Community Edition"),
        "PY", List.of("PyCharm", "PythonCore", "Python Community Edition"),
        "GO", List.of("GoLand", "org.jetbrains.plugins.go", "Go"),
        "CL", List.of("CLion"),
        "DS", List.of("DevEco Studio"),
        "WS", List.of("WebStorm"));

    private final Element plugin;

    private final boolean bundled;

    private ClassLoader classLoader;

    private HostPlugin(Element plugin, boolean bundled) {
        this.plugin = plugin;
        this.bundled = bundled;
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
        ClassLoader parent = new SharedTypes(current);
        List<String> bundled = new ArrayList<>(List.of("Git4Idea", "Git"));
        List<String> edition = edition();
        bundled.addAll(edition.subList(1, edition.size()));
        for (int i = 0; i < bundled.size(); i += 2) {
            HostPlugin plugin = new HostPlugin(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader("<idea-plugin><id>" + bundled.get(i) + "</id><name>"
                    + bundled.get(i + 1) + "</name><version>" + BUILD + "</version></idea-plugin>")))
                .getDocumentElement(), true);
            // These bundled plug-ins have no jars of their own, unlike the IDE's: each loader only
            // delegates to its parent.
            parent = new PluginClassLoader(new URL[0], parent, plugin);
            plugin.classLoader = parent;
        }
        HostPlugin descriptor;
        try (InputStream in = current.getResourceAsStream("META-INF/plugin.xml")) {
            descriptor = new HostPlugin(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement(), false);
        }
        PluginClassLoader loader = new PluginClassLoader(urls.toArray(new URL[0]), parent, descriptor);
        descriptor.classLoader = loader;
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName(Host.class.getName(), true, loader).getMethod("main", String[].class).invoke(null,
            (Object) args);
    }

    /**
     * The IDE the host plays: -Dhost.ide=CODE (a product code of EDITIONS) writes its build.txt into the IDE home
     * (idea.home.path, else a home of the host's for that IDE); without it the home's build.txt names it (IntelliJ IDEA
     * where there is none). Its name goes to idea.version.name, which the plug-in reads where the platform core has
     * no ApplicationNamesInfo.
     */
    private static List<String> edition() throws IOException {
        String ide = System.getProperty("host.ide");
        if (ide != null && !EDITIONS.containsKey(ide)) {
            throw new IllegalArgumentException("host.ide " + ide + " is none of " + EDITIONS.keySet());
        }
        String ownHome = Paths.get(System.getProperty("java.io.tmpdir"),
            "host-idea-home" + (ide == null ? "" : "-" + ide)).toString();
        Path home = Files.createDirectories(Paths.get(System.getProperty("idea.home.path", ownHome)));
        System.setProperty("idea.home.path", home.toString());
        Path buildFile = home.resolve("build.txt");
        if (ide != null || !Files.exists(buildFile)) {
            Files.writeString(buildFile, (ide == null ? "IC" : ide) + "-" + BUILD);
        }
        List<String> edition = EDITIONS.getOrDefault(Files.readString(buildFile).trim().split("-")[0],
            EDITIONS.get("IC"));
        System.getProperties().putIfAbsent("idea.version.name", edition.get(0));
        return edition;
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

    /**
     * Not the plug-in's install folder as in the IDE, but a folder named by the id under
     * idea.plugins.path or the temp folder, which may not exist.
     */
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
    public boolean isBundled() {
        return bundled;
    }

    /**
     * The IDE's descriptor lists the plugin.xml dependencies; this one lists none, and the bundled
     * plug-ins are reached only through the class loader chain.
     */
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
