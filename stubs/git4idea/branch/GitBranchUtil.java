/* Stand-in for the Git plug-in's GitBranchUtil (not served by any registry): branch names read through JGit; only the members the plug-in calls. */
package git4idea.branch;

import git4idea.repo.GitRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GitBranchUtil {
    private GitBranchUtil() {
    }

    /** The branch names all the repositories have (remote-tracking ones as "remote/branch" when local is false). */
    public static Collection<String> getCommonBranches(Collection<GitRepository> repositories, boolean local) {
        Set<String> common = null;
        for (GitRepository repository : repositories) {
            List<String> names = local ? localBranches(repository) : repository.getRemoteBranchNames();
            if (common == null) {
                common = new LinkedHashSet<>(names);
            } else {
                common.retainAll(names);
            }
        }
        return common == null ? new ArrayList<>() : common;
    }

    private static List<String> localBranches(GitRepository repository) {
        List<String> names = new ArrayList<>();
        try (org.eclipse.jgit.lib.Repository git = org.eclipse.jgit.api.Git.open(repository.getRootFile()).getRepository()) {
            for (org.eclipse.jgit.lib.Ref ref : git.getRefDatabase().getRefsByPrefix("refs/heads/")) {
                names.add(ref.getName().substring("refs/heads/".length()));
            }
        } catch (java.io.IOException e) {
            return names;
        }
        return names;
    }
}
