/*
 * Part of the cloud stand-in: the download site of the MCP tool runtimes (Node.js, uv) that the plug-in installs when an
 * MCP server's command is missing. Each archive (tar.gz, the top folder named as the archive) holds launchers of the
 * runtime's tools (node: bin/node, bin/npm, bin/npx; uv: uv, uvx) that run the tool of that name installed on this
 * machine (no runtime build can be had here).
 */
package cloud;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class ToolArchives {
    private static final String SUFFIX = ".tar.gz";

    private ToolArchives() {
    }

    static String archive(CloudStandIn.Request request) {
        String name = request.path().substring(request.path().lastIndexOf('/') + 1);
        if (!name.endsWith(SUFFIX)) {
            throw new IllegalArgumentException("no such archive: " + name);
        }
        String top = name.substring(0, name.length() - SUFFIX.length());
        boolean node = top.startsWith("node");
        try {
            Path dir = Files.createTempDirectory("tool-archive");
            Path tools = Files.createDirectories(node ? dir.resolve(top).resolve("bin") : dir.resolve(top));
            for (String tool : node ? List.of("node", "npm", "npx") : List.of("uv", "uvx")) {
                Path launcher = Files.writeString(tools.resolve(tool), "#!/bin/sh\n"
                    + "self=$(cd \"$(dirname \"$0\")\" && pwd)\n"
                    + "IFS=:\n"
                    + "for d in $PATH; do\n"
                    + "  [ \"$d\" != \"$self\" ] && [ -x \"$d/" + tool + "\" ] && exec \"$d/" + tool + "\" \"$@\"\n"
                    + "done\n"
                    + "echo \"" + tool + " is not installed\" >&2\n"
                    + "exit 127\n");
                launcher.toFile().setExecutable(true);
            }
            Path file = dir.resolve(name);
            Process tar = new ProcessBuilder("tar", "-czf", file.toString(), "-C", dir.toString(), top)
                .redirectErrorStream(true).start();
            String output = new String(tar.getInputStream().readAllBytes());
            if (tar.waitFor() != 0) {
                throw new IllegalStateException("tar failed: " + output);
            }
            return CloudStandIn.binary(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
