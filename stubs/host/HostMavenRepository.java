/* Part of the host stand-in: what the IDE's Maven import reads from the local Maven repository (~/.m2/repository) to
   give a module its libraries. A project's pom names its own dependencies; their poms in the repository name theirs
   (compile and runtime scope, not optional), and so on: the libraries are all of them, the nearest first, one version
   of each artifact. Versions come from the pom, its properties, its parents and its managed dependencies (imported
   BOMs too); the project's own managed versions win over those of the libraries. */
package host;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class HostMavenRepository {
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    /** The repository's poms read so far (they don't change). */
    private static final Map<Path, Pom> POMS = new ConcurrentHashMap<>();

    private HostMavenRepository() {
    }

    private static Path repository() {
        return Paths.get(System.getProperty("user.home"), ".m2", "repository");
    }

    /** The local repository's folder of an artifact version. */
    public static Path folder(String group, String artifact, String version) {
        return repository().resolve(group.replace('.', File.separatorChar)).resolve(artifact).resolve(version);
    }

    /**
     * The libraries of a project's pom as {group, artifact, version}: its dependencies of every scope but system, then
     * theirs, level by level.
     */
    static List<String[]> libraries(Path pomFile) {
        Pom project = read(pomFile);
        Map<String, String[]> found = new LinkedHashMap<>();
        if (project == null) {
            return new ArrayList<>();
        }
        List<String[]> level = project.dependencies(true);
        while (!level.isEmpty()) {
            List<String[]> next = new ArrayList<>();
            for (String[] dependency : level) {
                // Artifacts are keyed by group and artifact alone; Maven also tells apart a
                // classifier or type.
                String key = dependency[0] + ":" + dependency[1];
                String version = project.managed.getOrDefault(key, dependency[2]);
                if (version == null || found.containsKey(key)) {
                    continue;
                }
                found.put(key, new String[] {dependency[0], dependency[1], version});
                Pom pom = read(folder(dependency[0], dependency[1], version)
                    .resolve(dependency[1] + "-" + version + ".pom"));
                if (pom != null) {
                    next.addAll(pom.dependencies(false));
                }
            }
            level = next;
        }
        return new ArrayList<>(found.values());
    }

    private static Pom read(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Pom cached = POMS.get(file);
        if (cached != null) {
            return cached;
        }
        try {
            Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
                .getDocumentElement();
            Pom pom = new Pom(file, project);
            if (file.startsWith(repository())) {
                POMS.put(file, pom);
            }
            return pom;
        } catch (Exception e) {
            return null;
        }
    }

    private static Element child(Element element, String name) {
        for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> children(Element element, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static String text(Element element, String name) {
        Element child = child(element, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /** A pom with what its parents give it: properties and managed versions. */
    private static final class Pom {
        private final Element project;

        private final Map<String, String> properties = new HashMap<>();

        private final Map<String, String> managed = new HashMap<>();

        Pom(Path file, Element project) {
            this.project = project;
            Element parentElement = child(project, "parent");
            if (parentElement != null) {
                String group = text(parentElement, "groupId");
                String artifact = text(parentElement, "artifactId");
                String version = text(parentElement, "version");
                Pom parent = read(folder(group, artifact, version).resolve(artifact + "-" + version + ".pom"));
                if (parent == null) { // a project's parent beside it
                    parent = read(file.toAbsolutePath().getParent().resolveSibling("pom.xml"));
                }
                if (parent != null) {
                    properties.putAll(parent.properties);
                    managed.putAll(parent.managed);
                }
                properties.put("project.parent.version", version);
            }
            Element own = child(project, "properties");
            for (Node node = own == null ? null : own.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    properties.put(node.getNodeName(), node.getTextContent().trim());
                }
            }
            String version = text(project, "version");
            // Of the project properties only project.version and project.parent.version are set;
            // Maven also gives project.groupId, project.artifactId and others.
            properties.put("project.version", version != null ? version : properties.get("project.parent.version"));
            for (Element dependency : children(child(child(project, "dependencyManagement"), "dependencies"),
                "dependency")) {
                String group = value(text(dependency, "groupId"));
                String artifact = value(text(dependency, "artifactId"));
                String managedVersion = value(text(dependency, "version"));
                if ("import".equals(text(dependency, "scope")) && managedVersion != null) { // a BOM's managed versions
                    Pom bom = read(folder(group, artifact, managedVersion)
                        .resolve(artifact + "-" + managedVersion + ".pom"));
                    if (bom != null) {
                        bom.managed.forEach(managed::putIfAbsent);
                    }
                } else if (managedVersion != null) {
                    managed.put(group + ":" + artifact, managedVersion);
                }
            }
        }

        /** The pom's own dependencies: every scope but system (a project's), else compile and runtime, not optional. */
        List<String[]> dependencies(boolean all) {
            List<String[]> list = new ArrayList<>();
            // Only this pom's own dependencies are read. Maven also inherits those its parents
            // declare, and honours each dependency's exclusions, which are not read here.
            for (Element dependency : children(child(project, "dependencies"), "dependency")) {
                String scope = String.valueOf(text(dependency, "scope"));
                if ("system".equals(scope) || !all && ("true".equals(text(dependency, "optional"))
                    || !List.of("null", "compile", "runtime").contains(scope))) {
                    continue;
                }
                String group = value(text(dependency, "groupId"));
                String artifact = value(text(dependency, "artifactId"));
                String version = value(text(dependency, "version"));
                list.add(new String[] {group, artifact,
                    version != null ? version : managed.get(group + ":" + artifact)});
            }
            return list;
        }

        /** The text with the pom's properties put in. */
        private String value(String text) {
            for (int round = 0; text != null && text.contains("${") && round < 5; round++) {
                Matcher matcher = PROPERTY.matcher(text);
                StringBuilder out = new StringBuilder();
                while (matcher.find()) {
                    String value = properties.get(matcher.group(1));
                    matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
                }
                text = matcher.appendTail(out).toString();
            }
            return text;
        }
    }
}
