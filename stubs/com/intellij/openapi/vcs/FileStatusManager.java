/* Stand-in for the IntelliJ Platform's FileStatusManager (not in the kotlin-compiler jar): a file's status read from its Git repository with JGit. */
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;

import java.io.File;

public final class FileStatusManager {
    private final Project project;

    private FileStatusManager(Project project) {
        this.project = project;
    }

    public static FileStatusManager getInstance(Project project) {
        // A new manager is made on each call, where the platform keeps one per project.
        return new FileStatusManager(project);
    }

    /** The file's status in the repository holding it; NOT_CHANGED outside any repository. */
    public FileStatus getStatus(VirtualFile file) {
        GitRepository repository = GitRepositoryManager.getInstance(project).getRepositoryForFile(file);
        if (repository == null) {
            return FileStatus.NOT_CHANGED;
        }
        File root = VfsUtilCore.virtualToIoFile(repository.getRoot());
        String path = root.toPath().relativize(VfsUtilCore.virtualToIoFile(file).toPath()).toString().replace('\\', '/');
        // Each call opens the repository and runs git status afresh, where the platform answers
        // from its cached status for any VCS.
        try (Git git = Git.open(root)) {
            Status status = git.status().addPath(path).call();
            if (status.getIgnoredNotInIndex().stream().anyMatch(p -> path.equals(p) || path.startsWith(p + "/"))) {
                return FileStatus.IGNORED;
            }
            if (status.getUntracked().contains(path)) {
                return FileStatus.UNKNOWN;
            }
            if (status.getAdded().contains(path)) {
                return FileStatus.ADDED;
            }
            if (status.getMissing().contains(path) || status.getRemoved().contains(path)) {
                return FileStatus.DELETED;
            }
            if (status.getModified().contains(path) || status.getChanged().contains(path)) {
                return FileStatus.MODIFIED;
            }
            return FileStatus.NOT_CHANGED;
        } catch (Exception e) {
            return FileStatus.NOT_CHANGED;
        }
    }
}
