/* Stand-in for the Git plug-in's git sub-commands. */
package git4idea.commands;

/**
 * Only these four of the plug-in's many sub-commands exist here.
 */
public final class GitCommand {
    public static final GitCommand LOG = new GitCommand("log");

    public static final GitCommand BRANCH = new GitCommand("branch");

    public static final GitCommand STATUS = new GitCommand("status");

    public static final GitCommand DIFF = new GitCommand("diff");

    private final String name;

    private GitCommand(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
