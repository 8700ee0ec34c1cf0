/*
 * Part of the kernel stand-in (see KernelStandIn): custom commands, one Markdown file each (an optional YAML header
 * with a description, then the prompt template, where $ARGUMENTS stands for what the user typed after the command):
 * project commands in <project>/.opencode/command, user commands in $KERNEL_CONFIG_DIR/command.
 */
package kernel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

final class Commands {
    private Commands() {
    }

    static void register(KernelStandIn kernel) {
        kernel.route("GET", "/command", r -> KernelStandIn.Reply.json(list(r.param("directory"))));
    }

    /** The commands of the project folder and of the user, project ones first. */
    static JSONArray list(String directory) throws IOException {
        JSONArray commands = new JSONArray();
        if (directory != null && !directory.isEmpty()) {
            read(Paths.get(directory, ".opencode", "command"), "project", commands);
        }
        String config = System.getenv("KERNEL_CONFIG_DIR");
        if (config != null && !config.isEmpty()) {
            read(Paths.get(config, "command"), "user", commands);
        }
        return commands;
    }

    /** The prompt of a command for the given arguments, or null when there is no such command. */
    static String prompt(String directory, String name, String arguments) throws IOException {
        for (Object value : list(directory)) {
            JSONObject command = (JSONObject) value;
            if (command.getString("name").equals(name)) {
                String template = command.getString("template");
                String args = arguments == null ? "" : arguments;
                return template.contains("$ARGUMENTS") ? template.replace("$ARGUMENTS", args)
                    : (template + (args.isEmpty() ? "" : "\n\n" + args));
            }
        }
        return null;
    }

    private static void read(Path folder, String source, JSONArray commands) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".md")).sorted().toList()) {
                String text = Files.readString(file, StandardCharsets.UTF_8).replace("\r\n", "\n");
                String description = "";
                if (text.startsWith("---\n") && text.indexOf("\n---", 4) > 0) {
                    int end = text.indexOf("\n---", 4);
                    for (String line : text.substring(4, end).split("\n")) {
                        if (line.startsWith("description:")) {
                            description = line.substring("description:".length()).trim();
                        }
                    }
                    text = text.substring(text.indexOf('\n', end + 1) + 1);
                }
                JSONObject command = new JSONObject(true);
                String name = file.getFileName().toString();
                command.put("name", name.substring(0, name.length() - 3));
                command.put("description", description);
                command.put("template", text.strip());
                command.put("source", source);
                commands.add(command);
            }
        }
    }
}
