/* Stand-in for the Git plug-in's command runner: runs the git program in the repository, as the plug-in does. */
package git4idea.commands;

import com.intellij.openapi.vfs.VfsUtilCore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Git {
    private static final Git INSTANCE = new Git();

    /**
     * One fixed instance, where the Git plug-in gets Git as an application service.
     */
    public static Git getInstance() {
        return INSTANCE;
    }

    public GitCommandResult runCommand(GitLineHandler handler) {
        try {
            ProcessBuilder builder = new ProcessBuilder(handler.getCommandLine());
            builder.directory(VfsUtilCore.virtualToIoFile(handler.getRoot()));
            Process process = builder.start();
            CompletableFuture<String> err = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return e.getMessage();
                }
            });
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int code = process.waitFor();
            return new GitCommandResult(code, lines(out), lines(err.join()));
        } catch (IOException e) {
            return new GitCommandResult(-1, List.of(), List.of(String.valueOf(e.getMessage())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new GitCommandResult(-1, List.of(), List.of("interrupted"));
        }
    }

    private static List<String> lines(String text) {
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\\R"));
    }
}
