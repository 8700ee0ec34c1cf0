/* Stand-in for the Git plug-in's tracking of a remote branch by a local one. */
package git4idea.repo;

import git4idea.GitLocalBranch;

public final class GitBranchTrackInfo {
    private final GitLocalBranch localBranch;

    private final GitRemoteBranch remoteBranch;

    public GitBranchTrackInfo(GitLocalBranch localBranch, GitRemoteBranch remoteBranch) {
        this.localBranch = localBranch;
        this.remoteBranch = remoteBranch;
    }

    public GitLocalBranch getLocalBranch() {
        return localBranch;
    }

    public GitRemoteBranch getRemoteBranch() {
        return remoteBranch;
    }
}
