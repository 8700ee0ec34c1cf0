/*
 * Decides whether a path is ignored by applying gitignore-style rules in order. Patterns are
 * trimmed, and blank lines and lines starting with # are dropped before IgnoreRule objects are
 * built.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.entity.IgnoreRule;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * GitIgnoreMatcher
 *
 */
public class GitIgnoreMatcher {
    private final List<IgnoreRule> rules;
    private final Path rootPath;

    /**
     * GitIgnoreMatcher constructor
     *
     * @param patterns patterns
     * @param rootPath rootPath
     */
    public GitIgnoreMatcher(List<String> patterns, Path rootPath) {
        this.rootPath = rootPath.toAbsolutePath();
        this.rules = patterns.stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(IgnoreRule::new)
                .collect(Collectors.toList());
    }

    /**
     * shouldIgnore
     *
     * @param path path
     * @param isDirectory isDirectory
     * @return boolean
     */
    public boolean shouldIgnore(Path path, boolean isDirectory) {
        // Absolute paths are made relative to rootPath, while relative paths are used as given;
        // backslashes become slashes so Windows paths can match.
        Path relativePath = path;
        if (path.isAbsolute()) {
            relativePath = rootPath.relativize(path.toAbsolutePath());
        }
        String pathStr = relativePath.toString().replace('\\', '/');
        boolean ignored = false;
        // Every rule is tried and the last match wins, so a path matched by a plain rule and then
        // by a later negation rule is not ignored; a path no rule matches is not ignored.
        for (IgnoreRule rule : rules) {
            if (rule.matches(pathStr, isDirectory)) {
                ignored = !rule.isNegation();
            }
        }
        return ignored;
    }
}
