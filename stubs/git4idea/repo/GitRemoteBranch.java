/* Stand-in for the Git plug-in's branch of a remote. */
package git4idea.repo;

public final class GitRemoteBranch {
    private final GitRemote remote;

    private final String nameForRemoteOperations;

    public GitRemoteBranch(GitRemote remote, String nameForRemoteOperations) {
        this.remote = remote;
        this.nameForRemoteOperations = nameForRemoteOperations;
    }

    public GitRemote getRemote() {
        return remote;
    }

    public String getNameForRemoteOperations() {
        return nameForRemoteOperations;
    }

    public String getName() {
        return remote.getName() + "/" + nameForRemoteOperations;
    }
}
