/* Stand-in for the Git plug-in's GitUtil (not served by any registry): hands on to JGit; only the members the plug-in calls. */
package git4idea;

import com.intellij.openapi.project.Project;
import git4idea.repo.GitRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class GitUtil {
    private GitUtil() {
    }

    /** The repository that holds the project folder, if any. */
    public static Collection<GitRepository> getRepositories(Project project) {
        List<GitRepository> repositories = new ArrayList<>();
        String basePath = project.getBasePath();
        // At most one repository here; the real method returns all.
        for (File dir = basePath == null ? null : new File(basePath); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, ".git").exists()) {
                repositories.add(new GitRepository(dir));
                break;
            }
        }
        return repositories;
    }

    public static git4idea.repo.GitRepositoryManager getRepositoryManager(Project project) {
        return git4idea.repo.GitRepositoryManager.getInstance(project);
    }
}
