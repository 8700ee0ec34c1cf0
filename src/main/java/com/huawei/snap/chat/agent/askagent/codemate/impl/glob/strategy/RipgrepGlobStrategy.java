package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.strategy;

import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.exception.GlobException;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.model.GlobResult;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.model.GlobToolParams;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util.PathUtils;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util.RipgrepBinaryFinder;
import com.huawei.snap.chat.agent.askagent.codemate.impl.glob.util.WorkspaceContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ripgrep-based file search strategy
 *
 * Workflow:
 * Find the specified directories
 * Execute rg --files command for each directory
 * Parse CLI output, match relative paths from root directory (supports glob patterns)
 * Get file modification times and sort (newest first)
 * Merge cross-directory results
 * Construct return result
 */
public class RipgrepGlobStrategy {

    private static final Logger logger = LoggerFactory.getLogger(RipgrepGlobStrategy.class);

    private static final int PROCESS_TIMEOUT_SECONDS = 30;

    private final WorkspaceContext workspaceContext;

    public RipgrepGlobStrategy(WorkspaceContext workspaceContext) {
        this.workspaceContext = workspaceContext;
    }

    /**
     * Execute file search
     *
     * @param params Search parameters
     * @param cancellationToken Cancellation token
     * @return Search result
     * @throws GlobException If error occurs during search
     */
    public GlobResult search(GlobToolParams params, CancellationToken cancellationToken)
            throws GlobException {
        // Locate ripgrep binary
        String rgPath = RipgrepBinaryFinder.findRipgrepBinary();
        // This check runs before any directory is resolved, so a missing binary is reported even
        // when the path is also invalid.
        if (rgPath == null) {
            throw new GlobException(
                    ToolErrorType.RIPGREP_NOT_FOUND,
                    "ripgrep not found. Please install ripgrep first."
            );
        }

        // Determine search directories
        List<Path> searchDirectories = resolveSearchDirectories(params.getDirPath());

        // Execute search in each directory and collect results
        List<FileEntry> allEntries = new ArrayList<>();
        // Directories are searched one after another; cancellation is checked only between them,
        // not while ripgrep runs.
        for (Path searchDir : searchDirectories) {
            // Check cancellation token
            if (cancellationToken != null && cancellationToken.isCancelled()) {
                throw new GlobException(
                        ToolErrorType.EXECUTION_CANCELLED,
                        "Search cancelled"
                );
            }

            List<FileEntry> entries = findMatchingFiles(
                    rgPath,
                    searchDir,
                    params.getPattern(),
                    params.isCaseSensitive(),
                    cancellationToken
            );

            // A file reached through two overlapping workspace directories is added once per
            // directory.
            allEntries.addAll(entries);
        }

        // Sort by modification time (descending, newest first)
        allEntries.sort(FileEntry::compareTo);

        // Extract paths
        List<Path> matchedFiles = allEntries.stream()
                .map(FileEntry::getPath)
                .collect(Collectors.toList());

        // Build result message
        String message = buildResultMessage(
                params.getPattern(),
                searchDirectories,
                matchedFiles.size(),
                0,  // No ignoredCount (ripgrep does not return this info)
                matchedFiles
        );

        // The ignored count is always 0 because ripgrep's --files output gives no count of skipped
        // files.
        return new GlobResult(matchedFiles, 0, message);
    }

    /**
     * Resolve search directories
     *
     * @param dirPath Directory relative path or empty
     * @return List of absolute path directories to search
     * @throws GlobException If path validation fails
     */
    private List<Path> resolveSearchDirectories(String dirPath) throws GlobException {
        // An empty or absent dirPath widens the search to every workspace directory rather than
        // the target directory alone.
        if (dirPath == null || dirPath.isEmpty()) {
            // Search in all workspace directories
            return workspaceContext.getDirectories();
        }

        // Resolve single directory
        Path targetDir = workspaceContext.getTargetDir();
        // The path is normalized before the workspace check, so "../" segments are folded away
        // before it is tested.
        Path searchDir = targetDir.resolve(dirPath).normalize();

        // Check if path is within workspace
        if (!workspaceContext.isPathWithinWorkspace(searchDir)) {
            throw new GlobException(
                    ToolErrorType.PATH_NOT_IN_WORKSPACE,
                    "Path is not within any workspace directory: " + dirPath
            );
        }

        // Check if path exists
        if (!Files.exists(searchDir)) {
            throw new GlobException(
                    ToolErrorType.PATH_NOT_FOUND,
                    "Search path does not exist: " + searchDir
            );
        }

        // Check if path is a directory
        if (!Files.isDirectory(searchDir)) {
            throw new GlobException(
                    ToolErrorType.PATH_NOT_DIRECTORY,
                    "Search path is not a directory: " + searchDir
            );
        }

        // Existence is checked before type so a missing path reports PATH_NOT_FOUND, not
        // PATH_NOT_DIRECTORY.
        return Collections.singletonList(searchDir);
    }

    /**
     * Find matching files in specified directory
     *
     * @param rgPath ripgrep executable path
     * @param searchDir Directory to search
     * @param pattern File matching pattern (supports glob, e.g., "*.java", "**\/*.ts", "*.min.js")
     * @param caseSensitive Whether matching is case-sensitive
     * @param cancellationToken Cancellation token
     * @return List of FileEntry with paths and modification times
     * @throws GlobException When error occurs executing ripgrep
     */
    private List<FileEntry> findMatchingFiles(
            String rgPath,
            Path searchDir,
            String pattern,
            boolean caseSensitive,
            CancellationToken cancellationToken) throws GlobException {
        // Entries from this directory are unsorted; the caller sorts after merging all
        // directories.
        List<FileEntry> entries = new ArrayList<>();

        try {
            // Handle special cases for pattern processing
            String processedPattern = processPattern(searchDir, pattern);

            // Build rg --files command
            // Example: rg --files --glob "*.java" "D:\project\src"
            List<String> command = new ArrayList<>();
            command.add(rgPath);
            command.add("--files");

            // Only add --glob if pattern is not empty (pattern may be empty for exact file matches)
            if (!processedPattern.isEmpty()) {
                // When processPattern returns an empty string, no --glob is given and ripgrep
                // lists every file under the directory; the plain-text check below then narrows
                // them.
                command.add(caseSensitive ? "--glob" : "--iglob");
                command.add(processedPattern);
            }

            // Path should be last parameter for rg --files
            command.add(searchDir.toString());

            logger.debug("Executing ripgrep glob command: {}", String.join(" ", command));

            // Execute command
            ProcessBuilder pb = new ProcessBuilder(command);
            // Stdout and stderr stay separate so error text never mixes into the file list that is
            // parsed line by line.
            pb.redirectErrorStream(false);

            Process process = pb.start();

            // Use ExecutorService to asynchronously read output and error streams, avoiding deadlock
            StringBuilder outputBuilder = new StringBuilder();
            // Both pipes are drained at once; if either filled up while unread, ripgrep would
            // block and waitFor would reach the timeout.
            ExecutorService executor = Executors.newFixedThreadPool(2);

            Future<?> outputFuture = executor.submit(() -> {
                try (InputStream stdout = process.getInputStream()) {
                    readStream(stdout, outputBuilder, "Error reading ripgrep stdout");
                } catch (IOException e) {
                    logger.error("Error reading stdout", e);
                }
            });

            StringBuilder errorBuilder = new StringBuilder();
            Future<?> errorFuture = executor.submit(() -> {
                try (InputStream stderr = process.getErrorStream()) {
                    readStream(stderr, errorBuilder, "Error reading ripgrep stderr");
                } catch (IOException e) {
                    logger.error("Error reading stderr", e);
                }
            });

            // Wait for process completion
            boolean finished = process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // The timeout covers the whole run, so a large tree taking over 30 seconds fails even
            // with partial output read.
            if (!finished) {
                process.destroyForcibly();
                executor.shutdownNow();
                throw new GlobException(
                        ToolErrorType.RIPGREP_EXECUTION_ERROR,
                        "ripgrep process timeout after " + PROCESS_TIMEOUT_SECONDS + " seconds"
                );
            }

            // Wait for reading tasks to complete
            try {
                // Readers get up to 5 seconds each after exit to finish draining the pipes before
                // the collected output is used.
                outputFuture.get(5, TimeUnit.SECONDS);
                errorFuture.get(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.warn("Thread interrupted while waiting for ripgrep output", e);
                executor.shutdownNow();
                process.destroyForcibly();
            } catch (Exception e) {
                // Read failures or reader timeouts are only logged, so the output parsed below may
                // be incomplete.
                logger.error("Error in stream reading threads", e);
            } finally {
                executor.shutdown();
            }

            // This follows a finished waitFor, so the exit value is available and does not throw.
            int exitCode = process.exitValue();

            // ripgrep exit codes: 0=has results, 1=no results, 2=error
            if (exitCode != 0 && exitCode != 1) {
                // Exit codes 0 and 1 are both normal; only other codes, such as 2, fail the search
                // with stderr text.
                String errorOutput = errorBuilder.toString().trim();
                throw new GlobException(
                        ToolErrorType.RIPGREP_EXECUTION_ERROR,
                        "ripgrep exited with code " + exitCode + ": " + errorOutput
                );
            }

            // Parse output - each line is one file path
            String output = outputBuilder.toString();
            // Lines are trimmed, so a trailing carriage return from Windows output is removed
            // before the path is built.
            for (String line : output.split("\n")) {
                line = line.trim();
                if (!line.isEmpty()) {
                    // Ripgrep prints paths starting with the searchDir argument, which is absolute
                    // for workspace directories, so relativize below works.
                    Path filePath = Paths.get(line);

                    // Double-check if file matches pattern
                    if (matchesPattern(filePath, pattern, caseSensitive, searchDir)) {
                        // Create immutable FileEntry with path and modification time
                        try {
                            // Times are in epoch milliseconds, the order FileEntry sorts by.
                            long lastModified = Files.getLastModifiedTime(filePath).toMillis();
                            entries.add(new FileEntry(filePath, lastModified));
                        } catch (Exception ex) {
                            logger.debug("Failed to get last modified time for: {}", filePath, ex);
                            // Still add the entry with 0 as fallback
                            entries.add(new FileEntry(filePath, 0L));
                        }
                    }
                }
            }

        } catch (GlobException e) {
            // GlobException is rethrown as is so its error type is not replaced by the IO_ERROR
            // wrapper below.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to execute ripgrep glob", e);
            throw new GlobException(
                    ToolErrorType.IO_ERROR,
                    "Failed to execute ripgrep: " + e.getMessage(),
                    e
            );
        }

        return entries;
    }

    /**
     * Read all content from input stream
     */
    private void readStream(InputStream inputStream, StringBuilder builder, String errorMessage)
            throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            // Ignore stream closed exception when interrupted
            if (!Thread.currentThread().isInterrupted()) {
                throw new IOException(errorMessage, e);
            }
        }
    }

    /**
     * Process pattern for exact file matches
     *
     * A pattern without wildcards that names an existing regular file under the
     * search directory yields an empty glob; anything else is used as-is.
     */
    private String processPattern(Path searchDir, String pattern) {
        // Check if pattern contains glob special characters
        boolean hasWildcards = pattern.indexOf('*') >= 0
                || pattern.indexOf('?') >= 0
                || pattern.indexOf('[') >= 0
                || pattern.indexOf('{') >= 0;

        // Only *, ?, [ and { count as wildcards; a pattern with just ] or } is taken as a literal
        // name.
        if (hasWildcards) {
            // Pattern has wildcards, use as-is
            logger.debug("Pattern contains glob wildcards, using as-is: {}", pattern);
            return pattern;
        }

        // No wildcards - check if it's a direct file path
        try {
            // Try to resolve as exact path under search directory
            Path fullPath = searchDir.resolve(pattern);

            // Check if this path exists as an exact match
            if (Files.exists(fullPath) && Files.isRegularFile(fullPath)) {
                logger.debug("Pattern is a direct existing path: {}", pattern);
                // An empty result makes the caller omit --glob, so all files are listed and the
                // exact name is kept by plain-text matching.
                return "";  // Empty pattern for exact files
            }
        } catch (Exception e) {
            // If path resolution fails, treat as pattern match
            logger.debug("Failed to resolve path: {}", pattern, e);
        }

        // Otherwise treat as glob pattern
        return pattern;
    }

    /**
     * Escape glob special characters
     */
    private String escapeGlobPattern(String pattern) {
        return pattern
                .replace("\\", "\\\\")
                .replace("*", "\\*")
                .replace("?", "\\?")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("{", "\\{")
                .replace("}", "\\}");
    }

    /**
     * Check if path matches pattern (supports glob and substring)
     */
    private boolean matchesPattern(Path filePath, String pattern, boolean caseSensitive, Path searchDir) {
        try {
            // Get relative path from search directory
            Path relativePath = searchDir.relativize(filePath);

            // Convert to Unix format (forward slash)
            String relativePathStr = PathUtils.toPosixPath(relativePath.toString());
            String fileName = filePath.getFileName().toString();

            // For case-insensitive matching, trust ripgrep's output for glob patterns
            if (!caseSensitive) {
                // In case-insensitive mode glob matches are accepted as listed; plain names are
                // compared ignoring case, since the glob may have been dropped for an exact file name.
                if (pattern.contains("*") || pattern.contains("?") || pattern.contains("[") || pattern.contains("{")) {
                    return true;  // If it's in the output, it matches
                }
                String lowerPattern = pattern.toLowerCase(Locale.ROOT);
                return relativePathStr.toLowerCase(Locale.ROOT).contains(lowerPattern)
                        || fileName.toLowerCase(Locale.ROOT).contains(lowerPattern);
            }

            // Handle glob patterns
            if (pattern.contains("*") || pattern.contains("?") || pattern.contains("[") || pattern.contains("{")) {
                // Pattern is in glob format - trust ripgrep's output
                return true;  // If it's in the output, it matches
            }

            // Plain text matching
            return relativePathStr.contains(pattern) || fileName.contains(pattern);

        } catch (Exception e) {
            logger.debug("Failed to check pattern match for path: {}", filePath, e);
            // Any failure here, such as a path outside searchDir, drops that file from the result.
            return false;
        }
    }

    /**
     * Read error output (for debugging)
     */
    private String readErrorOutput(Process process) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            logger.debug("Failed to read error output", e);
            return "Failed to read error output: " + e.getMessage();
        }
    }

    /**
     * Build result message
     */
    private String buildResultMessage(
            String pattern,
            List<Path> searchDirectories,
            int fileCount,
            int ignoredCount,
            List<Path> sortedPaths) {
        StringBuilder sb = new StringBuilder();
        sb.append("Found ").append(fileCount).append(" file(s) matching \"").append(pattern).append("\"");

        // Naming one directory versus a count of directories depends only on how many were
        // searched, not on where matches were found.
        if (searchDirectories.size() == 1) {
            sb.append(" within ").append(searchDirectories.get(0));
        } else {
            sb.append(" across ").append(searchDirectories.size()).append(" workspace directories");
        }

        if (ignoredCount > 0) {
            sb.append(" (").append(ignoredCount).append(" additional files were ignored)");
        }

        sb.append(", sorted by modification time (newest first):\n");

        for (Path path : sortedPaths) {
            // Paths are listed relative to the workspace, in the sorted order given, one per line.
            Path relativePath = workspaceContext.relativize(path);
            String relativePathStr = PathUtils.toPosixPath(relativePath.toString());
            sb.append(relativePathStr).append("\n");
        }

        // Trimming removes the last newline; with no matches the message ends at "(newest
        // first):".
        return sb.toString().trim();
    }
}
