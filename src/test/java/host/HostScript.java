package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the plug-in under the host stand-in on a folder, with its own user home in the folder (also the home of the
 * kernel it starts) and the IDE's JVM options of .mvn/jvm.config, runs a script and returns what it printed.
 */
public final class HostScript {
    /** The chat page's IAM sign-in of the development user. */
    public static final String LOGIN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":"
        + "\\\"dev-tenant\\\",\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

    private HostScript() {
    }

    public static List<String> run(Path folder, String... commands) throws Exception {
        return run(folder, List.of(), commands);
    }

    /** The same, with JVM options of the run's own before the IDE's (the cloud stand-in's, as -Dcloud.events.cut). */
    public static List<String> run(Path folder, List<String> options, String... commands) throws Exception {
        // "quit" is appended so the host ends after the last command.
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        // user.home and HOME both point into the folder, so the plug-in and the kernel it starts
        // keep their files there.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
            .toString(), "-Duser.home=" + folder.resolve("home")));
        command.addAll(options);
        command.addAll(Files.readAllLines(Path.of(".mvn", "jvm.config"))); // the IDE's --add-opens, as exec:java's
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(),
            script.toString()));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("HOME", folder.resolve("home").toString());
        Process process = builder.start();
        // Output is read to its end before waiting, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // At most 120 seconds; only the end is checked, not the exit code, and the output is the
        // failure message.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}
