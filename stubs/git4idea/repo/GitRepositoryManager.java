/* Stand-in for the Git plug-in's repositories of a project: the repository holding the project folder (JGit). */
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GitRepositoryManager {
    private final Project project;

    private GitRepositoryManager(Project project) {
        this.project = project;
    }

    public static GitRepositoryManager getInstance(Project project) {
        // A new manager per call, unlike the real project service.
        return new GitRepositoryManager(project);
    }

    public List<GitRepository> getRepositories() {
        return new ArrayList<>(GitUtil.getRepositories(project));
    }

    /** The repository whose root holds the file, null when none does. */
    public GitRepository getRepositoryForFile(VirtualFile file) {
        if (file == null) {
            return null;
        }
        File path = VfsUtilCore.virtualToIoFile(file);
        for (GitRepository repository : getRepositories()) {
            File root = VfsUtilCore.virtualToIoFile(repository.getRoot());
            if (path.toPath().startsWith(root.toPath())) {
                return repository;
            }
        }
        return null;
    }
}
