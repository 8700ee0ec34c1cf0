/* Stand-in for the Git plug-in's branch helpers. */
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

    /** The branch names (local, or remote as REMOTE/BRANCH) that every repository has. */
    public static Collection<String> getCommonBranches(Collection<GitRepository> repositories, boolean local) {
        Set<String> common = null;
        for (GitRepository repository : repositories) {
            List<String> names = repository.getBranchNames(local);
            if (common == null) {
                common = new LinkedHashSet<>(names);
            } else {
                common.retainAll(names);
            }
        }
        return common == null ? new ArrayList<>() : common;
    }
}
