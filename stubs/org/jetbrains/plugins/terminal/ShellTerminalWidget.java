/* Stand-in for the IDE terminal's ShellTerminalWidget (the terminal plug-in is not served here): hands on to a shell process; only the members the plug-in calls. */
package org.jetbrains.plugins.terminal;

import com.intellij.terminal.JBTerminalWidget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A terminal tab running a shell (bash, else sh) in a folder; commands go to its input, its output (with errors) goes
 * to the text buffer and is printed as [terminal] lines.
 */
public class ShellTerminalWidget extends JBTerminalWidget {
    private final String workingDirectory;

    private Process process;

    public ShellTerminalWidget(String workingDirectory, String tabName) {
        super(tabName);
        this.workingDirectory = workingDirectory;
    }

    private synchronized Process shell() throws IOException {
        if (process == null || !process.isAlive()) {
            String shell = new File("/bin/bash").canExecute() ? "/bin/bash" : "/bin/sh";
            // Plain pipes, not a pty like the IDE terminal's, so programs see no tty.
            ProcessBuilder builder = new ProcessBuilder(shell);
            if (workingDirectory != null) {
                builder.directory(new File(workingDirectory));
            }
            process = builder.redirectErrorStream(true).start();
            Process started = process;
            Thread reader = new Thread(() -> pump(started.getInputStream()), "terminal " + getTabName());
            reader.setDaemon(true);
            reader.start();
        }
        return process;
    }

    private void pump(InputStream in) {
        byte[] bytes = new byte[4096];
        try {
            int n;
            while ((n = in.read(bytes)) > 0) {
                for (String line : getTerminalTextBuffer().append(new String(bytes, 0, n, StandardCharsets.UTF_8))) {
                    System.out.println("[terminal] " + line);
                }
            }
        } catch (IOException e) {
            getTerminalTextBuffer().append("\n" + e.getMessage() + "\n");
        }
    }

    public void executeCommand(String command) throws IOException {
        System.out.println("[terminal] $ " + command);
        OutputStream stdin = shell().getOutputStream();
        stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
    }

    @Override
    public synchronized void close() {
        if (process != null) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            process = null;
        }
    }
}
