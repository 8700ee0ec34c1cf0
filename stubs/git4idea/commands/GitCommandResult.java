/* Stand-in for the Git plug-in's result of a git command. */
package git4idea.commands;

import com.intellij.openapi.vcs.VcsException;

import java.util.List;

public class GitCommandResult {
    private final int exitCode;

    private final List<String> output;

    private final List<String> errorOutput;

    public GitCommandResult(int exitCode, List<String> output, List<String> errorOutput) {
        this.exitCode = exitCode;
        this.output = output;
        this.errorOutput = errorOutput;
    }

    public boolean success() {
        return exitCode == 0;
    }

    public List<String> getOutput() {
        return output;
    }

    public List<String> getErrorOutput() {
        return errorOutput;
    }

    public String getOutputOrThrow() throws VcsException {
        if (!success()) {
            throw new VcsException(String.join("\n", errorOutput));
        }
        return String.join("\n", output);
    }
}
