/* Stand-in for the Git plug-in's GitRepoInfo (not served by any registry): hands on to JGit; only the members the plug-in calls. */
package git4idea.repo;

import git4idea.GitLocalBranch;

import java.util.Collection;

public final class GitRepoInfo {
    private final GitLocalBranch currentBranch;

    private final Collection<GitRemote> remotes;

    public GitRepoInfo(GitLocalBranch currentBranch, Collection<GitRemote> remotes) {
        this.currentBranch = currentBranch;
        this.remotes = remotes;
    }

    public GitLocalBranch getCurrentBranch() {
        return currentBranch;
    }

    public Collection<GitRemote> getRemotes() {
        return remotes;
    }
}
