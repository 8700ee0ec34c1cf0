/* Stand-in for the Git plug-in's handler of one git command in a repository. */
package git4idea.commands;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GitLineHandler {
    private final VirtualFile root;

    private final GitCommand command;

    private final List<String> parameters = new ArrayList<>();

    private boolean silent;

    /**
     * The project argument is ignored here, though the plug-in's handler keeps it.
     */
    public GitLineHandler(Project project, VirtualFile root, GitCommand command) {
        this.root = root;
        this.command = command;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    public void addParameters(String... params) {
        parameters.addAll(Arrays.asList(params));
    }

    public VirtualFile getRoot() {
        return root;
    }

    public List<String> getCommandLine() {
        List<String> line = new ArrayList<>();
        line.add("git");
        line.add(command.name());
        line.addAll(parameters);
        return line;
    }
}
