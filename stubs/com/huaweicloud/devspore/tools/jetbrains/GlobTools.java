/*
 * Stand-in for the code agent tool library's glob tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: finds the files under a folder (the project's by default) whose relative path matches the pattern, newest
 * first.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GlobTools {
    private static final int MAX_RESULTS = 100;

    /** The pattern and the folder to search. */
    public static class GlobRequest {
        private String pattern;

        private String path;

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
    }

    public String glob(GlobRequest request, Project project) {
        if (request.pattern == null || request.pattern.isBlank()) {
            return "Error: pattern is required";
        }
        Path root = FileTools.resolve(request.path == null || request.path.isBlank() ? "." : request.path, project);
        if (!Files.isDirectory(root)) {
            return "Error: Directory does not exist: " + root;
        }
        String pattern = request.pattern.replace('\\', '/');
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        PathMatcher anyDepth = FileSystems.getDefault().getPathMatcher("glob:**/" + pattern);
        List<Path> found;
        try (Stream<Path> files = Files.walk(root)) {
            found = files.filter(Files::isRegularFile)
                .filter(p -> !p.toString().contains("/.git/") && !p.toString().contains("\\.git\\"))
                .filter(p -> {
                    Path relative = root.relativize(p);
                    return matcher.matches(relative) || (!pattern.contains("/") && anyDepth.matches(relative));
                })
                .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                .collect(Collectors.toList());
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        }
        if (found.isEmpty()) {
            return "No files found";
        }
        String text = found.stream().limit(MAX_RESULTS).map(Path::toString).collect(Collectors.joining("\n"));
        return found.size() > MAX_RESULTS
            ? text + "\n(Results are truncated. Consider using a more specific path or pattern.)" : text;
    }
}
