/* Stand-in for the Git plug-in's GitRepositoryManager (not served by any registry): finds the repository of a file by its .git folder; only the members the plug-in calls. */
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public final class GitRepositoryManager {
    public GitRepositoryManager(Project project) {
    }

    /** The repository whose work tree holds the file, or null. */
    public GitRepository getRepositoryForFile(VirtualFile file) {
        for (File dir = file == null ? null : new File(file.getPath()); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, ".git").exists()) {
                return new GitRepository(dir);
            }
        }
        return null;
    }
}
