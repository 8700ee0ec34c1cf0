/*
 * Stand-in for the code agent tool library's shell bookkeeping (com.huaweicloud.devspore.tools.util), which no
 * registry serves: the shells started in the background (id -> process and the output read so far), which
 * BashOutputTool reads and KillShellTool ends; clearCache ends them all.
 */
package com.huaweicloud.devspore.tools.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BashUtils {
    /** A background shell: its process and its output (stdout and stderr as they come). */
    public static final class Shell {
        private final Process process;

        private final String command;

        private final StringBuilder output = new StringBuilder();

        private int read;

        public Shell(Process process, String command) {
            this.process = process;
            this.command = command;
        }

        public Process getProcess() {
            return process;
        }

        public String getCommand() {
            return command;
        }

        public synchronized void append(String line) {
            output.append(line).append('\n');
        }

        /** The output added since the last call. */
        public synchronized String readNew() {
            String text = output.substring(read);
            read = output.length();
            return text;
        }
    }

    private static final Map<String, Shell> SHELLS = new ConcurrentHashMap<>();

    private BashUtils() {
    }

    public static void register(String shellId, Shell shell) {
        SHELLS.put(shellId, shell);
    }

    public static Shell get(String shellId) {
        return shellId == null ? null : SHELLS.get(shellId);
    }

    public static Shell remove(String shellId) {
        return shellId == null ? null : SHELLS.remove(shellId);
    }

    /** Ends every background shell still running and forgets them all. */
    public static void clearCache() {
        SHELLS.values().forEach(shell -> {
            shell.getProcess().descendants().forEach(ProcessHandle::destroyForcibly);
            shell.getProcess().destroyForcibly();
        });
        SHELLS.clear();
    }
}
