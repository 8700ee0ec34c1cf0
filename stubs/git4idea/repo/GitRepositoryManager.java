/* Stand-in for the Git plug-in's repositories of a project: the project folder when it is a git repository (JGit). */
package git4idea.repo;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GitRepositoryManager {
    private final Project project;

    private GitRepositoryManager(Project project) {
        this.project = project;
    }

    public static GitRepositoryManager getInstance(Project project) {
        return new GitRepositoryManager(project);
    }

    public List<GitRepository> getRepositories() {
        List<GitRepository> repositories = new ArrayList<>();
        if (project.getBasePath() != null && new File(project.getBasePath(), ".git").exists()) {
            repositories.add(new GitRepository(new File(project.getBasePath())));
        }
        return repositories;
    }
}
