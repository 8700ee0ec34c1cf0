/*
 * Stand-in for the code agent tool library's read tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: reads the file's lines for real, numbered like "cat -n", from an offset (1-based line) up to a limit.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ReadFileTool {
    private static final int DEFAULT_LIMIT = 2000;

    private static final int MAX_LINE_LENGTH = 2000;

    /** The file to read, the first line (1-based, 0 = from the start) and the number of lines. */
    public static class ReadFileRequest {
        private final String filePath;

        private final int offset;

        private final int limit;

        public ReadFileRequest(String filePath) {
            this(filePath, 0, DEFAULT_LIMIT);
        }

        public ReadFileRequest(String filePath, int offset, int limit) {
            this.filePath = filePath;
            this.offset = offset;
            this.limit = limit;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    public static String readFile(ReadFileRequest request, Project project) {
        if (request.filePath == null || request.filePath.isBlank()) {
            return "Error: file_path is required";
        }
        Path path = FileTools.resolve(request.filePath, project);
        if (!Files.exists(path)) {
            return "Error: File does not exist: " + path;
        }
        if (Files.isDirectory(path)) {
            return "Error: " + path + " is a directory, not a file";
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Error: cannot read " + path + ": " + e.getMessage();
        }
        if (lines.isEmpty()) {
            return "<system-reminder>The file exists but its contents are empty.</system-reminder>";
        }
        int start = Math.max(0, request.offset - 1);
        int end = Math.min(lines.size(), start + (request.limit <= 0 ? DEFAULT_LIMIT : request.limit));
        if (start >= lines.size()) {
            return "Error: offset " + request.offset + " is beyond the end of the file (" + lines.size() + " lines)";
        }
        StringBuilder out = new StringBuilder();
        for (int i = start; i < end; i++) {
            String line = lines.get(i);
            out.append(String.format("%6d\t", i + 1))
                .append(line.length() > MAX_LINE_LENGTH ? line.substring(0, MAX_LINE_LENGTH) : line).append('\n');
        }
        return out.toString();
    }
}
