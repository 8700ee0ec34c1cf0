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
import java.util.List;

public final class GitRepository {
    private final File root;

    public GitRepository(File root) {
        this.root = root;
    }

    public VirtualFile getRoot() {
        return LocalFileSystem.getInstance().findFileByIoFile(root);
    }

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

    /** The checked-out branch name, or null when HEAD is detached. */
    public String getCurrentBranchName() {
        GitLocalBranch branch = getInfo().getCurrentBranch();
        return branch == null ? null : branch.getName();
    }

    public java.util.Collection<GitRemote> getRemotes() {
        return getInfo().getRemotes();
    }

    /** Remote-tracking branches as "remote/branch" names (JGit's refs/remotes). */
    public List<String> getRemoteBranchNames() {
        List<String> names = new ArrayList<>();
        try (Repository repository = org.eclipse.jgit.api.Git.open(root).getRepository()) {
            for (org.eclipse.jgit.lib.Ref ref : repository.getRefDatabase().getRefsByPrefix("refs/remotes/")) {
                names.add(ref.getName().substring("refs/remotes/".length()));
            }
        } catch (IOException e) {
            return names;
        }
        return names;
    }

    public File getRootFile() {
        return root;
    }
}
