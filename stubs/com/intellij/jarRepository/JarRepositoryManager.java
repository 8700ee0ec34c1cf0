/* Stand-in for the IntelliJ Platform's JarRepositoryManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.jarRepository;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.ui.OrderRoot;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.idea.maven.utils.library.RepositoryLibraryProperties;

import host.HostMavenRepository;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fetches a library's jar into the local Maven repository (with Maven's dependency:get, run for the project in its
 * folder) and hands back its root.
 */
public class JarRepositoryManager {
    /**
     * loadSources, loadJavadoc, copyTo and repositories are ignored; only the classes jar is
     * returned, unlike the IDE.
     */
    public static Collection<OrderRoot> loadDependenciesModal(Project project, RepositoryLibraryProperties properties,
        boolean loadSources, boolean loadJavadoc, String copyTo, Collection<?> repositories) {
        List<OrderRoot> roots = new ArrayList<>();
        Path jar = HostMavenRepository.folder(properties.getGroupId(), properties.getArtifactId(),
            properties.getVersion()).resolve(properties.getArtifactId() + "-" + properties.getVersion() + ".jar");
        if (!jar.toFile().isFile()) {
            try {
                new ProcessBuilder("mvn", "-B", "-q", "dependency:get", "-Dtransitive=false", "-Dartifact="
                    + properties.getGroupId() + ":" + properties.getArtifactId() + ":" + properties.getVersion())
                    .directory(project == null || project.getBasePath() == null ? null
                        : new File(project.getBasePath()))
                    .inheritIO().start().waitFor();
            } catch (java.io.IOException e) {
                return roots;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return roots;
            }
        }
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(jar.toFile());
        if (file != null) {
            roots.add(new OrderRoot(file, OrderRootType.CLASSES));
        }
        return roots;
    }
}
