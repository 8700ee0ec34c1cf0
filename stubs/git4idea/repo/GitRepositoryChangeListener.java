/* Stand-in for the Git plug-in's GitRepositoryChangeListener (not served by any registry): the listener of GitRepository.GIT_REPO_CHANGE. */
package git4idea.repo;

public interface GitRepositoryChangeListener {
    void repositoryChanged(GitRepository repository);
}
