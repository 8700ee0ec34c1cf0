/* Stand-in for the Maven plug-in's MavenProjectsManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package org.jetbrains.idea.maven.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import host.HostModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Maven projects of the host project: one for each module that has a pom.xml. */
public class MavenProjectsManager {
    private final Project project;

    /**
     * Static: every project shares these listeners, unlike the platform's per-project manager.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private MavenProjectsManager(Project project) {
        this.project = project;
    }

    public static MavenProjectsManager getInstance(Project project) {
        // New object per call, not the platform's per-project service.
        return new MavenProjectsManager(project);
    }

    public MavenProject findProject(Module module) {
        VirtualFile pom = LocalFileSystem.getInstance()
            .refreshAndFindFileByIoFile(((HostModule) module).getRoot().resolve("pom.xml").toFile());
        return pom == null ? null : new MavenProject(pom);
    }

    public List<MavenProject> getProjects() {
        List<MavenProject> projects = new ArrayList<>();
        for (HostModule module : HostModule.modules(project)) {
            MavenProject mavenProject = findProject(module);
            if (mavenProject != null) {
                projects.add(mavenProject);
            }
        }
        return projects;
    }

    public void addManagerListener(Listener listener, Disposable parentDisposable) {
        LISTENERS.add(listener);
        Disposer.register(parentDisposable, () -> LISTENERS.remove(listener));
    }

    /** Re-reads the poms: the host reads them on each use, so the import is done at once and the listeners are told. */
    public void forceUpdateProjects(Collection<MavenProject> projects) {
        for (Listener listener : LISTENERS) {
            listener.projectImportCompleted();
        }
    }

    /** Told when a Maven import has finished. */
    public interface Listener {
        default void projectImportCompleted() {
        }
    }
}
