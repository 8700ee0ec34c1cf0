/*
 * Lists the contents of a workspace directory for an agent tool call named "list_files".
 * Parameters are checked against the workspace root, and an invocation then resolves the requested
 * path to a VirtualFile. listFiles collects files and directories in separate passes under one
 * shared limit of 200, filtering both by fixed directory names and a GitIgnoreHandler, and merges
 * them directories-first. The merged items are then made root-relative, re-sorted by path segment,
 * returned inside a map and, when a project exists, sent as an event. The static getListResult
 * runs the same collection and sorting without the tool wrapper.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.DefaultToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.core.ValidationResult;
import com.huawei.snap.chat.agent.askagent.codemate.model.listfile.FileListResult;
import com.huawei.snap.chat.agent.askagent.codemate.model.listfile.FileSystemItem;
import com.huawei.snap.chat.agent.askagent.codemate.model.listfile.GitIgnoreHandler;
import com.huawei.snap.chat.agent.askagent.codemate.model.listfile.ScanContext;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Directory listing tool
 */
public class ListFilesTool extends BaseDeclarativeTool<ListFilesTool.Params, ToolResult>
        implements MapParamsSupport<ListFilesTool.Params> {
    /**
     * Directories ignored when listing
     */
    private static final Set<String> DIRS_TO_IGNORE = Set.of("node_modules", "__pycache__", "env", "venv",
            "target/dependency", "build/dependencies", "dist", "out", "bundle", "vendor", "tmp", "temp", "deps", "pkg",
            "Pods", ".git", ".*");

    /** Critical ignore patterns applied while traversing inside hidden directories. */
    private static final Set<String> CRITICAL_IGNORE_PATTERNS = Set.of("node_modules", ".git", "__pycache__", "venv",
            "env");

    /**
     * Cap on the combined number of files and directories in one listing; reaching it sets the
     * hit-limit flag on the result.
     */
    private static final int DEFAULT_LIMIT = 200;

    /** Tool name constant. */
    public static final String NAME = "list_files";

    /**
     * Root that relative paths are resolved against, both in validation and in the invocation when
     * no project is given.
     */
    private final Path workspaceRoot;

    /**
     * May be null; when present, its base path drives path resolution and the result event is sent
     * through it.
     */
    private final Project project;

    public Object getListResult;

    /**
     * Creates the tool.
     */
    public ListFilesTool(@NotNull Path workspaceRoot, @Nullable Project project) {
        super(NAME, "ListFiles", "Request to list files and directories within the specified directory.\n"
                + "If recursive is true, it will list all files and directories recursively.\n"
                + "If recursive is false or not provided, it will only list the top-level contents.\n"
                + "Do not use this tool to confirm the existence of files you may have created,\n"
                + "as the user will let you know if the files were created successfully or not.\n", ToolKind.SEARCH,
                createSchema());
        this.workspaceRoot = workspaceRoot;
        this.project = project;
    }

    /**
     * Builds the parameter schema as nested maps; LinkedHashMap keeps keys in insertion order.
     * Only "path" is required, which matches fromMap defaulting "recursive" to false.
     */
    private static Map<String, Object> createSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        // path parameter
        Map<String, Object> pathProperties = new LinkedHashMap<>();
        pathProperties.put("type", "string");
        pathProperties.put("description",
                "The path of the directory to list contents for (relative to the current workspace directory {workDir})");
        properties.put("path", pathProperties);
        // recursive parameter
        Map<String, Object> recursiveProperties = new LinkedHashMap<>();
        recursiveProperties.put("type", "boolean");
        recursiveProperties.put("description",
                "(optional) Whether to list files recursively. Use true for recursive listing, false or omit for top-level only.");
        properties.put("recursive", recursiveProperties);

        schema.put("properties", properties);
        schema.put("required", List.of("path"));

        return schema;
    }

    @Override
    protected ValidationResult validateParams(Params params) {
        String path = params.getPath();
        if (StringUtils.isBlank(path)) {
            return ValidationResult.error("path is required and cannot be empty");
        }
        Path resolvedPath = workspaceRoot.resolve(path).normalize();
        if (!resolvedPath.startsWith(workspaceRoot)) {
            return ValidationResult.error("File path must be within the workspace directory");
        }
        return ValidationResult.valid();
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        // Each call builds a new invocation that carries this tool's root and project.
        return new ListFilesInvocation(params, workspaceRoot, project);
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    /**
     * Public API for listing files with the actual logic.
     */
    public static List<FileSystemItem> getListResult(VirtualFile root, boolean recursive) {
        // Same pipeline as the invocation, minus the special-directory check and events, and
        // without the hit-limit flag.
        FileListResult result = listFiles(root, recursive, DEFAULT_LIMIT);
        return toRelativeAndSort(root, result.getItems());
    }

    /**
     * Lists files and directories in the specified directory.
     *
     * @param root Directory to list files from
     * @param recursive Whether to list files recursively
     * @param limit Maximum number of entries to return
     * @return FileListResult containing list of FileSystemItem objects and hit limit status
     */
    private static FileListResult listFiles(VirtualFile root, boolean recursive, int limit) {
        // A limit of zero or less yields an empty, not-hit result.
        if (limit <= 0) {
            return new FileListResult(List.of(), false);
        }

        // One handler is built for the root and shared by the file pass, the directory pass and
        // the first-level check, so they all apply the same ignore rules.
        GitIgnoreHandler ignoreHandler = new GitIgnoreHandler(root);

        // Files take the budget first and directories get only what is left: with 150 files,
        // directories get 50. If files fill all 200, no directories are listed.
        if (!recursive) {
            List<FileSystemItem> files = listFilesNonRecursive(root, ignoreHandler, limit);
            int remaining = Math.max(0, limit - files.size());
            List<FileSystemItem> dirs = listFilteredDirectories(root, false, ignoreHandler, remaining);
            return formatAndCombineResults(files, dirs, limit);
        }

        // In recursive mode, deep files can use up the budget before top-level structure appears.
        // So when the merged list reaches the limit, the first-level directories are forced back
        // in.
        List<FileSystemItem> files = listFilesRecursive(root, ignoreHandler, limit);
        int remaining = Math.max(0, limit - files.size());
        List<FileSystemItem> dirs = listFilteredDirectories(root, true, ignoreHandler, remaining);
        FileListResult combined = formatAndCombineResults(files, dirs, limit);
        // isHitLimit is set when the trimmed size is at least the limit, so exactly 200 entries
        // also takes this branch.
        if (combined.isHitLimit()) {
            List<FileSystemItem> firstLevel = getFirstLevelDirectories(root, ignoreHandler);
            return ensureFirstLevelDirectoriesIncluded(combined.getItems(), firstLevel, limit);
        }
        return combined;
    }

    /**
     * Collects only non-directory direct children; directories come from listFilteredDirectories.
     * checkCanceled throws if the surrounding progress was canceled, which stops long scans.
     */
    private static List<FileSystemItem> listFilesNonRecursive(VirtualFile root, GitIgnoreHandler ignoreHandler,
            int limit) {
        List<FileSystemItem> out = new ArrayList<>();
        VirtualFile[] children = root.getChildren();
        if (children == null) {
            return out;
        }
        for (VirtualFile c : children) {
            if (out.size() >= limit) {
                break;
            }
            ProgressManager.checkCanceled();
            if (!c.isDirectory() && !isIgnored(c, root, ignoreHandler)) {
                out.add(FileSystemItem.file(c.getPath(), c.getLength()));
            }
        }
        return out;
    }

    /**
     * Depth-first walk with an explicit stack rather than recursion; the last directory pushed is
     * visited first. The limit is checked both per directory and per child, so the walk stops as
     * soon as the list is full.
     */
    private static List<FileSystemItem> listFilesRecursive(VirtualFile root, GitIgnoreHandler ignoreHandler,
            int limit) {
        List<FileSystemItem> out = new ArrayList<>();
        Deque<VirtualFile> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty() && out.size() < limit) {
            ProgressManager.checkCanceled();
            VirtualFile cur = stack.pop();
            VirtualFile[] children = cur.getChildren();
            if (children == null) {
                continue;
            }
            for (VirtualFile c : children) {
                if (out.size() >= limit) {
                    break;
                }
                // Directories are pushed without any ignore check. Files under them are dropped
                // afterwards by isIgnored, which tests every segment of the relative path.
                if (c.isDirectory()) {
                    stack.push(c);
                } else if (!isIgnored(c, root, ignoreHandler)) {
                    out.add(FileSystemItem.file(c.getPath(), c.getLength()));
                }
            }
        }
        return out;
    }

    /**
     * Starts the recursive directory scan from a root context and gathers directories into one
     * shared list.
     */
    private static List<FileSystemItem> listFilteredDirectories(VirtualFile root, boolean recursive,
            GitIgnoreHandler ignoreHandler, int limit) {
        List<FileSystemItem> out = new ArrayList<>();
        ScanContext initial = ScanContext.forRoot(root);
        scanDirectory(root, initial, recursive, ignoreHandler, out, limit);
        return out;
    }

    /**
     * Returns true once the limit is reached, so every recursive caller above returns at once;
     * false means the scan continues with the next sibling. Including a directory in the output
     * and descending into it are decided separately, so a directory can be left out yet still
     * scanned, or listed but not entered.
     */
    private static boolean scanDirectory(VirtualFile cur, ScanContext ctx, boolean recursive,
            GitIgnoreHandler ignoreHandler, List<FileSystemItem> acc, int limit) {
        if (acc.size() >= limit) {
            return true;
        }
        VirtualFile[] children = cur.getChildren();
        if (children == null) {
            return false;
        }
        for (VirtualFile child : children) {
            if (acc.size() >= limit) {
                return true;
            }
            ProgressManager.checkCanceled();
            if (child.isDirectory()) {
                String name = child.getName();
                ScanContext sub = ctx.asSubDir();
                if (shouldIncludeDirectory(name, child, sub, ignoreHandler)) {
                    // A directory entry stores its path with a trailing slash and its direct child
                    // count.
                    acc.add(FileSystemItem.directory(ensureSlash(child.getPath()), child.getChildren().length));
                    if (acc.size() >= limit) {
                        return true;
                    }
                }
                boolean isHidden = name.startsWith(".");
                // Descent needs recursive mode. Inside a hidden subtree, only the critical names
                // block it; elsewhere, explicitly ignored names block it, including "target" and
                // "build" as first segments of the slash patterns. A hidden directory is entered
                // only from a target context or from within a hidden subtree; the ".*" check
                // always holds because the constant set contains it.
                boolean allowRecurse = recursive
                        && (ctx.insideHidden ? !CRITICAL_IGNORE_PATTERNS.contains(name) : !isDirExplicitIgnored(name))
                        && !(isHidden && DIRS_TO_IGNORE.contains(".*") && !ctx.isTarget && !ctx.insideHidden);
                if (allowRecurse) {
                    // Once set, insideHidden stays true for the whole subtree below. It first
                    // turns on when a hidden directory is entered from the target context.
                    boolean newInside = ctx.insideHidden || (isHidden && ctx.isTarget);
                    if (scanDirectory(child, sub.withInsideHidden(newInside), recursive, ignoreHandler, acc, limit)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Direct child directories of the root, tested with a non-target context so that both the
     * fixed names and gitignore rules apply. No limit is applied here.
     */
    private static List<FileSystemItem> getFirstLevelDirectories(VirtualFile root, GitIgnoreHandler ignoreHandler) {
        List<FileSystemItem> out = new ArrayList<>();
        VirtualFile[] children = root.getChildren();
        if (children == null) {
            return out;
        }
        for (VirtualFile c : children) {
            ProgressManager.checkCanceled();
            if (c.isDirectory()) {
                ScanContext ctx = ScanContext.nonTarget(root);
                if (shouldIncludeDirectory(c.getName(), c, ctx, ignoreHandler)) {
                    out.add(FileSystemItem.directory(ensureSlash(c.getPath()), c.getChildren().length));
                }
            }
        }
        return out;
    }

    /**
     * Finds first-level directories absent from the results and drops that many entries from the
     * end. It then orders the rest as kept direct children of the base, then the missing
     * directories, then deeper entries, trimmed to the limit. Example: 200 results and 3 missing
     * keep the first 197 and insert 3, giving 200. The flag is always reported as hit.
     */
    private static FileListResult ensureFirstLevelDirectoriesIncluded(List<FileSystemItem> results,
            List<FileSystemItem> firstLevelDirs, int limit) {
        Set<String> existing = results.stream().map(FileSystemItem::getPath).collect(Collectors.toSet());
        List<FileSystemItem> missing = firstLevelDirs.stream().filter(d -> !existing.contains(d.getPath()))
                .collect(Collectors.toList());
        if (missing.isEmpty()) {
            return new FileListResult(results, true);
        }
        // Never removes more than exist, so the subList end index cannot go negative.
        int remove = Math.min(missing.size(), results.size());
        List<FileSystemItem> adjusted = new ArrayList<>(results.subList(0, results.size() - remove));
        // The missing list is non-empty here, so firstLevelDirs has an element. Its parent is the
        // scanned root, because Paths drops the trailing slash: "/p/src/" has parent "/p".
        Path base = Paths.get(firstLevelDirs.get(0).getPath()).normalize().getParent();
        if (base == null) {
            base = Paths.get(firstLevelDirs.get(0).getPath()).normalize();
        }
        List<FileSystemItem> first = new ArrayList<>();
        List<FileSystemItem> others = new ArrayList<>();
        for (FileSystemItem r : adjusted) {
            Path rel = base.relativize(Paths.get(r.getPath()).normalize());
            // A single name element after relativizing means the entry sits directly under the
            // base, whether it is a file or a directory.
            if (rel.getNameCount() == 1) {
                first.add(r);
            } else {
                others.add(r);
            }
        }
        List<FileSystemItem> finalRes = new ArrayList<>();
        finalRes.addAll(first);
        finalRes.addAll(missing);
        finalRes.addAll(others);
        if (finalRes.size() > limit) {
            finalRes = finalRes.subList(0, limit);
        }
        return new FileListResult(finalRes, true);
    }

    /**
     * Directories go before files, then the LinkedHashSet removes entries equal under
     * FileSystemItem's equality while keeping first-seen order. The sort again puts directories
     * first and orders by case-insensitive path. The flag is set when the trimmed size is at least
     * the limit.
     */
    private static FileListResult formatAndCombineResults(List<FileSystemItem> files, List<FileSystemItem> dirs,
            int limit) {
        List<FileSystemItem> all = new ArrayList<>();
        all.addAll(dirs);
        all.addAll(files);
        LinkedHashSet<FileSystemItem> uniq = new LinkedHashSet<>(all);
        List<FileSystemItem> sorted = new ArrayList<>(uniq);
        sorted.sort((a, b) -> {
            boolean aDir = a.isDirectory();
            boolean bDir = b.isDirectory();
            if (aDir && !bDir) {
                return -1;
            }
            if (!aDir && bDir) {
                return 1;
            }
            return a.getPath().compareToIgnoreCase(b.getPath());
        });
        List<FileSystemItem> trimmed = (sorted.size() > limit) ? sorted.subList(0, limit) : sorted;
        return new FileListResult(trimmed, trimmed.size() >= limit);
    }

    /**
     * An empty list is returned unchanged. Paths become root-relative with "/" separators, and the
     * trailing slash that relativize drops is added back: root /p and "/p/src/" give "src/".
     */
    private static List<FileSystemItem> toRelativeAndSort(VirtualFile root, List<FileSystemItem> files) {
        if (files.isEmpty()) {
            return files;
        }
        String rootPath = root.getPath();
        return files.stream().map(item -> {
            String p = item.getPath();
            String r = relativize(rootPath, p);
            if (p.endsWith("/") && !r.endsWith("/")) {
                r = r + "/";
            }
            return new FileSystemItem(r, item.isDirectory(), item.getFileSize(), item.getFileCount());
        }).sorted((a, b) -> {
            String[] aa = a.getPath().split("/");
            String[] bb = b.getPath().split("/");
            for (int i = 0; i < Math.min(aa.length, bb.length); i++) {
                if (!aa[i].equals(bb[i])) {
                    if (i + 1 == aa.length && i + 1 < bb.length && a.isDirectory()) {
                        return -1;
                    }
                    if (i + 1 == bb.length && i + 1 < aa.length && b.isDirectory()) {
                        return 1;
                    }
                    int cmp = aa[i].compareToIgnoreCase(bb[i]);
                    if (cmp != 0) {
                        return cmp;
                    }
                }
            }
            return aa.length - bb.length;
        }).collect(Collectors.toList());
    }

    /**
     * Chooses the inclusion rule by context. The target context uses only the fixed names, the
     * hidden context uses the critical names plus gitignore, and any other context uses the fixed
     * names plus gitignore.
     */
    private static boolean shouldIncludeDirectory(String name, VirtualFile dir, ScanContext ctx,
            GitIgnoreHandler ignoreHandler) {
        if (ctx.isTarget) {
            return shouldIncludeTargetDirectory(name);
        }
        if (ctx.insideHidden) {
            return shouldIncludeInsideHiddenTarget(name, dir, ctx, ignoreHandler);
        }
        return shouldIncludeRegularDirectory(name, dir, ctx, ignoreHandler);
    }

    /**
     * Set.of is immutable, so a copy is made before removing ".*"; this keeps hidden names from
     * being rejected by that entry.
     */
    private static boolean shouldIncludeTargetDirectory(String name) {
        Set<String> nonHidden = new HashSet<>(DIRS_TO_IGNORE);
        nonHidden.remove(".*");
        return !matchesIgnorePattern(name, nonHidden);
    }

    private static boolean shouldIncludeInsideHiddenTarget(String name, VirtualFile dir, ScanContext ctx,
            GitIgnoreHandler ignoreHandler) {
        if (CRITICAL_IGNORE_PATTERNS.contains(name)) {
            return false;
        }
        // Gitignore is checked both without and with a trailing slash, so directory-only patterns
        // such as "build/" also match.
        String rel = relativize(ctx.base.toString(), dir.getPath());
        return !ignoreHandler.isIgnored(rel) && !ignoreHandler.isIgnored(rel + "/");
    }

    private static boolean shouldIncludeRegularDirectory(String name, VirtualFile dir, ScanContext ctx,
            GitIgnoreHandler ignoreHandler) {
        Set<String> nonHidden = new HashSet<>(DIRS_TO_IGNORE);
        nonHidden.remove(".*");
        if (matchesIgnorePattern(name, nonHidden)) {
            return false;
        }
        String rel = relativize(ctx.base.toString(), dir.getPath());
        return !ignoreHandler.isIgnored(rel) && !ignoreHandler.isIgnored(rel + "/");
    }

    /**
     * Matches a name exactly, or against the first segment of a slash pattern: "build" matches
     * through "build/dependencies".
     */
    private static boolean isDirExplicitIgnored(String name) {
        for (String p : DIRS_TO_IGNORE) {
            if (p.equals(name)) {
                return true;
            }
            if (!p.equals(".*") && p.contains("/")) {
                String[] parts = p.split("/");
                if (parts.length > 0 && parts[0].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same matching as isDirExplicitIgnored, but over a caller-supplied set of patterns.
     */
    private static boolean matchesIgnorePattern(String name, Set<String> patterns) {
        for (String p : patterns) {
            if (p.equals(name)) {
                return true;
            }
            if (p.contains("/")) {
                String[] parts = p.split("/");
                if (parts.length > 0 && parts[0].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each segment of the root-relative path is compared exactly with the fixed names, so
     * "web/node_modules/x.js" is ignored. Slash patterns never equal one segment, and ".*" matches
     * only a literal ".*" segment. The full relative path then goes to gitignore.
     */
    private static boolean isIgnored(VirtualFile file, VirtualFile base, GitIgnoreHandler ignoreHandler) {
        String rel = relativize(base.getPath(), file.getPath());
        for (String part : rel.split("/")) {
            if (DIRS_TO_IGNORE.contains(part)) {
                return true;
            }
        }
        return ignoreHandler.isIgnored(rel);
    }

    /**
     * Uses java.nio relativize and turns backslashes into "/" so separators are consistent; the
     * result carries no trailing slash.
     */
    private static String relativize(String base, String path) {
        return Paths.get(base).relativize(Paths.get(path)).toString().replace("\\", "/");
    }

    private static String ensureSlash(String p) {
        return p.endsWith("/") ? p : p + "/";
    }

    /**
     * If the directory is the filesystem root (the path's root for the "file" protocol, otherwise
     * "/") or equals the normalized base path, returns one entry describing it with its child
     * count and a not-hit flag. Otherwise returns null so that normal listing continues.
     */
    private static FileListResult handleSpecialDirectories(VirtualFile dir, String basePath) {
        String abs = dir.getPath();
        String root = dir.getFileSystem().getProtocol().equals("file") ? Path.of(abs).getRoot().toString() : "/";
        if (abs.equals(root)) {
            return new FileListResult(List.of(FileSystemItem.directory(root, dir.getChildren().length)), false);
        }
        if (abs.equals(Path.of(basePath).normalize().toString())) {
            return new FileListResult(List.of(FileSystemItem.directory(basePath, dir.getChildren().length)), false);
        }
        return null;
    }

    /**
     * Represents additional properties for {@link ListFilesTool}.
     */
    @Data
    public static class Params {
        /**
         * Represents the 'path' field.
         */
        @JsonProperty("path")
        private String path;

        /**
         * represents the 'recursive' field.
         */
        @JsonProperty("recursive")
        private boolean recursive;

        /**
         * Creates a parameters instance from a map.
         *
         * @param map parameter map.
         * @return built parameters instance.
         */
        public static Params fromMap(Map<String, Object> map) {
            // A missing path becomes "", which validateParams rejects as blank. "recursive"
            // accepts a Boolean or a String, and only a case-insensitive "true" gives true: "yes",
            // "1" or a null value all give false.
            Params params = new Params();
            params.setPath((String) map.getOrDefault("path", ""));
            String recursiveStr = String.valueOf(map.getOrDefault("recursive", "false"));
            params.setRecursive(Boolean.valueOf(recursiveStr));
            return params;
        }
    }

    /**
     * Inner invocation class
     */
    private static class ListFilesInvocation extends BaseToolInvocation<Params, ToolResult> {
        private final Path workspaceRoot;

        private final Project project;

        ListFilesInvocation(Params params, Path workspaceRoot, Project project) {
            super(params, NAME, "ListFiles");
            this.workspaceRoot = workspaceRoot;
            this.project = project;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) throws Exception {
            if (eventCallback != null) {
                eventCallback.sendEvent("status",
                        Map.of("status", "started", "tool_name", NAME, "path", params.getPath()));
            }
            try {
                return doListFiles(token, eventCallback);
            } catch (IOException | InterruptedException e) {
                return ToolResult.error("Error reading file: " + e.getMessage(), NAME, ToolErrorType.FILE_NOT_FOUND);
            }
        }

        private ToolResult doListFiles(CancellationToken token, ToolEventCallback eventCallback)
                throws IOException, InterruptedException {
            // With a project, both the base path and the search path come from the project's base
            // path; without one, they come from the workspace root.
            String basePath = project != null ? project.getBasePath() : workspaceRoot.toString();
            String path = project != null ? generateSearchPath(project, params.getPath())
                    : workspaceRoot.resolve(params.getPath()).normalize().toString();
            // Refreshing the VFS lets recently created directories be found; a null result or a
            // non-directory is reported as an error.
            VirtualFile root = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
            if (root == null || !root.isDirectory()) {
                return ToolResult.error("Error: Path is not a directory: " + path, NAME, ToolErrorType.FILE_NOT_FOUND);
            }

            // The filesystem root or the base path itself returns a single summary entry instead
            // of a listing.
            FileListResult special = handleSpecialDirectories(root, basePath);
            if (special != null) {
                return ToolResult.builder().llmContent(special).displayContent(special).name(NAME).build();
            }

            FileListResult result = listFiles(root, params.isRecursive(), DEFAULT_LIMIT);
            List<FileSystemItem> relSorted = toRelativeAndSort(root, result.getItems());
            FileListResult fileListResult = new FileListResult(relSorted, result.isHitLimit());
            List<FileSystemItem> items = fileListResult.getItems();
            // Map.of is immutable, so it is copied before "excResult" is added for the event. The
            // returned map itself stays unchanged.
            Map<String, Object> map = Map.of("name", NAME, "protocol_version", "V4", "path", params.getPath(),
                    "content_object", fileListResult);
            Map<String, Object> eventMap = new HashMap<String, Object>(map);
            // Newline-joined paths for the event. Relative directories get a leading slash and
            // lose the trailing one ("src/" becomes "/src"); files are left as is.
            eventMap.put("excResult", StringUtils.join(items.stream().map(item -> {
                String itemPath = item.getPath();
                if (item.isDirectory() && itemPath.endsWith("/") && !itemPath.startsWith("/")) {
                    return "/" + itemPath.substring(0, itemPath.length() - 1);
                }
                return itemPath;
            }).collect(Collectors.toList()), "\n"));
            // This result event goes through a new DefaultToolEventCallback for the project,
            // separate from the callback passed to doExecute.
            if (project != null) {
                new DefaultToolEventCallback(project).sendEvent(ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(),
                        eventMap);
            }
            return ToolResult.success(map, NAME, "V4");
        }

        /**
         * "./src" becomes base + "/src", because substring(1) keeps the slash; "." becomes the
         * base itself, and anything else becomes base + "/" + path. If the project has no base
         * path, the path is returned unchanged.
         */
        private static String generateSearchPath(Project project, String path) {
            if (path.startsWith("./") && Objects.nonNull(project.getBasePath())) {
                // keep the separator after the base path
                path = project.getBasePath() + path.substring(1);
            } else if (path.equals(".") && Objects.nonNull(project.getBasePath())) {
                path = project.getBasePath();
            } else if (Objects.nonNull(project.getBasePath())) {
                path = project.getBasePath() + "/" + path;
            }
            return path;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            return doExecute(token, null);
        }

        @Override
        public String getDescription() {
            return "";
        }
    }
}
