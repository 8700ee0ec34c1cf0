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
}
