/* Stand-in for the Git plug-in's GitLocalBranch (not served by any registry): hands on to JGit; only the members the plug-in calls. */
package git4idea;

public final class GitLocalBranch {
    private final String name;

    public GitLocalBranch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
