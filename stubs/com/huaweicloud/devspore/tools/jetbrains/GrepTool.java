/*
 * Stand-in for the code agent tool library's grep tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: searches the files under a folder (the project's by default) for a regular expression, as file names
 * ("files_with_matches", the default), matching lines ("content", with -n, -A, -B, -C) or counts ("count"), filtered
 * by a glob or a file type, up to head_limit results.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.alibaba.fastjson.annotation.JSONField;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GrepTool {
    /** The search the model asked for. */
    public static class GrepRequest {
        private String pattern;

        private String path;

        private String glob;

        private String type;

        @JSONField(name = "output_mode", alternateNames = {"outputMode"})
        private String outputMode;

        @JSONField(name = "-i")
        private boolean ignoreCase;

        @JSONField(name = "-n")
        private boolean lineNumbers;

        @JSONField(name = "-A")
        private int after;

        @JSONField(name = "-B")
        private int before;

        @JSONField(name = "-C")
        private int context;

        @JSONField(name = "head_limit", alternateNames = {"headLimit"})
        private int headLimit;

        private boolean multiline;

        public String getPattern() {
            return pattern;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getGlob() {
            return glob;
        }

        public void setGlob(String glob) {
            this.glob = glob;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getOutputMode() {
            return outputMode;
        }

        public void setOutputMode(String outputMode) {
            this.outputMode = outputMode;
        }

        public boolean isIgnoreCase() {
            return ignoreCase;
        }

        public void setIgnoreCase(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
        }

        public boolean isLineNumbers() {
            return lineNumbers;
        }

        public void setLineNumbers(boolean lineNumbers) {
            this.lineNumbers = lineNumbers;
        }

        public int getAfter() {
            return after;
        }

        public void setAfter(int after) {
            this.after = after;
        }

        public int getBefore() {
            return before;
        }

        public void setBefore(int before) {
            this.before = before;
        }

        public int getContext() {
            return context;
        }

        public void setContext(int context) {
            this.context = context;
        }

        public int getHeadLimit() {
            return headLimit;
        }

        public void setHeadLimit(int headLimit) {
            this.headLimit = headLimit;
        }

        public boolean isMultiline() {
            return multiline;
        }

        public void setMultiline(boolean multiline) {
            this.multiline = multiline;
        }
    }

    public String grep(GrepRequest request, Project project) {
        if (request.pattern == null || request.pattern.isEmpty()) {
            return "Error: pattern is required";
        }
        Path root = FileTools.resolve(request.path == null || request.path.isBlank() ? "." : request.path, project);
        int flags = (request.ignoreCase ? Pattern.CASE_INSENSITIVE : 0)
            | (request.multiline ? Pattern.DOTALL | Pattern.MULTILINE : 0);
        Pattern pattern = Pattern.compile(request.pattern, flags);
        PathMatcher glob = request.glob == null || request.glob.isBlank() ? null
            : FileSystems.getDefault().getPathMatcher("glob:" + (request.glob.contains("/") ? "" : "**/")
                + request.glob);
        String mode = request.outputMode == null ? "files_with_matches" : request.outputMode;
        List<Path> files;
        try (Stream<Path> walk = Files.isRegularFile(root) ? Stream.of(root) : Files.walk(root)) {
            files = walk.filter(Files::isRegularFile)
                .filter(p -> !p.toString().contains("/.git/") && !p.toString().contains("\\.git\\"))
                .filter(p -> glob == null || glob.matches(p) || glob.matches(p.getFileName()))
                .filter(p -> request.type == null || request.type.isBlank()
                    || p.getFileName().toString().endsWith("." + request.type))
                .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        }
        List<String> results = new ArrayList<>();
        for (Path file : files) {
            String text;
            try {
                text = Files.readString(file, StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                continue;
            }
            if (!pattern.matcher(text).find()) {
                continue;
            }
            if ("files_with_matches".equals(mode)) {
                results.add(file.toString());
            } else if ("count".equals(mode)) {
                String[] lines = text.split("\n", -1);
                long count = Stream.of(lines).filter(line -> pattern.matcher(line).find()).count();
                results.add(file + ":" + count);
            } else {
                results.addAll(contentLines(file, text.split("\n", -1), pattern, request));
            }
        }
        if (request.headLimit > 0 && results.size() > request.headLimit) {
            results = results.subList(0, request.headLimit);
        }
        if (results.isEmpty()) {
            return "files_with_matches".equals(mode) ? "No files found" : "No matches found";
        }
        return "files_with_matches".equals(mode)
            ? "Found " + results.size() + " file" + (results.size() == 1 ? "" : "s") + "\n" + String.join("\n", results)
            : String.join("\n", results);
    }

    private static List<String> contentLines(Path file, String[] lines, Pattern pattern, GrepRequest request) {
        int before = request.context > 0 ? request.context : request.before;
        int after = request.context > 0 ? request.context : request.after;
        boolean[] shown = new boolean[lines.length];
        for (int i = 0; i < lines.length; i++) {
            if (pattern.matcher(lines[i]).find()) {
                for (int j = Math.max(0, i - before); j <= Math.min(lines.length - 1, i + after); j++) {
                    shown[j] = true;
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (shown[i]) {
                out.add(file + ":" + (request.lineNumbers ? (i + 1) + ":" : "") + lines[i]);
            }
        }
        return out;
    }
}
