/* Stand-in for the Git plug-in's GitRepository (not served by any registry): hands on to JGit; only the members the plug-in calls. */
package git4idea.repo;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import git4idea.GitLocalBranch;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class GitRepository {
    public static final com.intellij.util.messages.Topic<GitRepositoryChangeListener> GIT_REPO_CHANGE =
        com.intellij.util.messages.Topic.create("GitRepository change", GitRepositoryChangeListener.class);

    private final File root;

    public GitRepository(File root) {
        this.root = root;
    }

    /**
     * Looks up the root in the local file system on each call, so it can be null; the plug-in's
     * repository keeps its root as a VirtualFile that is never null.
     */
    public VirtualFile getRoot() {
        return LocalFileSystem.getInstance().findFileByIoFile(root);
    }

    /**
     * Opens the repository with JGit and rereads its config and HEAD on every call, where the
     * plug-in returns cached info that it refreshes when the repository changes.
     */
    public GitRepoInfo getInfo() {
        try (Repository repository = org.eclipse.jgit.api.Git.open(root).getRepository()) {
            StoredConfig config = repository.getConfig();
            List<GitRemote> remotes = new ArrayList<>();
            for (String name : config.getSubsections("remote")) {
                remotes.add(new GitRemote(name, Arrays.asList(config.getStringList("remote", name, "url"))));
            }
            String branch = repository.getFullBranch() != null && repository.getFullBranch().startsWith("refs/heads/")
                ? repository.getBranch() : null;
            return new GitRepoInfo(branch == null ? null : new GitLocalBranch(branch), remotes);
        } catch (IOException e) {
            return new GitRepoInfo(null, new ArrayList<>());
        }
    }

    public Collection<GitRemote> getRemotes() {
        return getInfo().getRemotes();
    }

    public GitLocalBranch getCurrentBranch() {
        return getInfo().getCurrentBranch();
    }

    public String getCurrentBranchName() {
        GitLocalBranch branch = getCurrentBranch();
        return branch == null ? null : branch.getName();
    }

    /** The remote branch the local branch tracks (branch.NAME.remote / .merge), null when it tracks none. */
    public GitBranchTrackInfo getBranchTrackInfo(String localBranchName) {
        try (Repository repository = org.eclipse.jgit.api.Git.open(root).getRepository()) {
            StoredConfig config = repository.getConfig();
            String remoteName = config.getString("branch", localBranchName, "remote");
            String merge = config.getString("branch", localBranchName, "merge");
            if (remoteName == null || merge == null) {
                return null;
            }
            GitRemote remote = getRemotes().stream().filter(r -> r.getName().equals(remoteName)).findFirst()
                .orElse(null);
            if (remote == null) {
                return null;
            }
            String branch = merge.startsWith("refs/heads/") ? merge.substring("refs/heads/".length()) : merge;
            return new GitBranchTrackInfo(new GitLocalBranch(localBranchName), new GitRemoteBranch(remote, branch));
        } catch (IOException e) {
            return null;
        }
    }

    /** Names of the branches: local ones, or remote ones as REMOTE/BRANCH. */
    public List<String> getBranchNames(boolean local) {
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(root)) {
            List<String> names = new ArrayList<>();
            String prefix = local ? "refs/heads/" : "refs/remotes/";
            for (org.eclipse.jgit.lib.Ref ref : git.getRepository().getRefDatabase().getRefsByPrefix(prefix)) {
                names.add(ref.getName().substring(prefix.length()));
            }
            return names;
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
