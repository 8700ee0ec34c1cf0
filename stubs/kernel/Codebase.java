/*
 * Part of the kernel stand-in: the codebase index of each project. Indexing walks the project's text files (skipping
 * build and VCS folders and the patterns of .codebaseignore), cuts them into chunks of lines and keeps them in
 * memory; an incremental index re-reads only changed files. Search scores the chunks by the words of the query.
 */
package kernel;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Codebase {
    private static final int CHUNK_LINES = 40;

    private static final long MAX_FILE_BYTES = 1 << 20;

    private static final Set<String> SKIPPED = Set.of(".git", ".idea", ".snap", "node_modules", "target", "build",
        "out", "dist", ".gradle");

    private static final String IGNORE_FILE = ".codebaseignore";

    private static final Map<String, Index> INDEXES = new ConcurrentHashMap<>();

    /** The local tools' code graph index of each project. */
    private static final Map<String, Index> GRAPHS = new ConcurrentHashMap<>();

    private Codebase() {
    }

    private record Chunk(String file, int startLine, int endLine, String content) {
    }

    private static final class Index {
        final Map<String, Long> modified = new ConcurrentHashMap<>();

        final Map<String, List<Chunk>> chunks = new ConcurrentHashMap<>();

        volatile String taskStatus = "none";

        volatile int fileTotal;

        volatile int finished;

        volatile boolean paused;

        volatile long lastIndexTime;

        /** The branches indexed (the one checked out when a run began), each with the end of its last run. */
        final Map<String, Long> branches = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    }

    static void register(KernelStandIn kernel) {
        kernel.route("GET", "/cag/codebase/health", r -> ok(Map.of("healthy", true)));
        kernel.route("POST", "/cag/codebase/v1/project/init", r -> {
            index(r);
            return ok(null);
        });
        kernel.route("POST", "/cag/codebase/v2/index", r -> start(kernel, r, true));
        kernel.route("POST", "/cag/codebase/v2/increment/index", r -> start(kernel, r, false));
        kernel.route("GET", "/cag/codebase/v1/process", r -> {
            Index index = index(r);
            Map<String, Object> progress = new LinkedHashMap<>();
            progress.put("files", new ArrayList<>(index.chunks.keySet()));
            progress.put("finished_count", index.finished);
            progress.put("task_status", index.taskStatus);
            progress.put("progress", String.valueOf(index.fileTotal == 0 ? 0 : index.finished * 100 / index.fileTotal));
            progress.put("file_total", index.fileTotal);
            JSONObject reply = reply(null);
            reply.put("result", Map.of("full", progress, "increment", new LinkedHashMap<>(progress)));
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("GET", "/cag/codebase/v1/all-file/count", r -> {
            JSONObject reply = reply(null);
            reply.put("fileCount", files(project(r)).size());
            reply.put("timestamp", String.valueOf(System.currentTimeMillis()));
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("POST", "/cag/codebase/v1/ignore/file", r -> {
            Path file = project(r).resolve(IGNORE_FILE);
            if (!Files.exists(file)) {
                Files.writeString(file, "# one folder or file name (or path below the project) a line\n");
            }
            JSONObject reply = reply(null);
            reply.put("filePath", file.toString());
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("GET", "/cag/codebase/v1/embedded/file", r -> {
            Index index = index(r);
            Path list = Files.createTempFile("codebase-embedded", ".txt");
            Files.write(list, index.chunks.keySet().stream().sorted().toList());
            JSONObject reply = reply(null);
            reply.put("path", list.toString());
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("DELETE", "/cag/codebase/v1/delete/index", r -> {
            INDEXES.remove(project(r).toString());
            return ok(null);
        });
        kernel.route("PUT", "/cag/codebase/v1/index/pause", r -> {
            Index index = index(r);
            index.paused = true;
            index.taskStatus = "PAUSED";
            return ok(null);
        });
        kernel.route("PUT", "/cag/codebase/v1/index/continue", r -> {
            index(r).paused = false;
            return start(kernel, r, false);
        });
        kernel.route("POST", "/cag/codebase/v2/increment/searchTurbo", r -> search(r.json()));
        localTools(kernel);
        kernel.route("GET", "/cag/codebase/v2/codebaseInfo", r -> {
            Index index = index(r);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("project_path", project(r).toString());
            info.put("task_status", index.taskStatus);
            info.put("file_total", index.fileTotal);
            info.put("indexed_files", index.chunks.size());
            info.put("chunks", index.chunks.values().stream().mapToInt(List::size).sum());
            info.put("last_index_time", index.lastIndexTime);
            info.put("codebaseId", codebaseId(project(r)));
            info.put("branch", branch(project(r)));
            return ok(info);
        });
        kernel.route("GET", "/cag/codebase/v1/indexed/branches", r -> ok(branches(project(r))));
    }

    /** The local tools: their permission, the code graph switch (for every project) and each project's code graph. */
    private static void localTools(KernelStandIn kernel) {
        String base = "/cag/codebase/v1/local-tools";
        kernel.route("GET", base + "/permission", r -> KernelStandIn.Reply.json(Map.of("permission",
            kernel.store("codegraph").getOrDefault("permission", true))));
        kernel.route("GET", base + "/codegraph", r -> KernelStandIn.Reply.json(Map.of("status",
            kernel.store("codegraph").getOrDefault("status", "close"))));
        kernel.route("PUT", base + "/codegraph", r -> {
            kernel.store("codegraph").put("status", r.json().getString("status"));
            kernel.save();
            return ok(null);
        });
        // manual: the project's code graph was asked for, so the plug-in does not start it by itself again
        kernel.route("GET", base + "/index", r -> KernelStandIn.Reply.json(Map.of("manual",
            GRAPHS.containsKey(project(r).toString()))));
        kernel.route("POST", base + "/index", r -> graph(kernel, r, true));
        kernel.route("POST", base + "/incremental-index", r -> graph(kernel, r, false));
        kernel.route("GET", base + "/codegraph/progress", r -> {
            Index graph = GRAPHS.get(project(r).toString());
            String status = graph == null ? "none" : graph.taskStatus;
            return KernelStandIn.Reply.json(Map.of("progress", switch (status) {
                case "none" -> "init";
                case "INDEXING" -> "running";
                case "INCREMENT" -> "increasement";
                default -> "completed";
            }));
        });
    }

    /** Builds the code graph of the project the body names: all its files, or only the changed ones. */
    private static KernelStandIn.Reply graph(KernelStandIn kernel, KernelStandIn.Request request, boolean full) {
        Path project = Path.of(request.json().getString("project_path")).toAbsolutePath().normalize();
        Index graph = GRAPHS.computeIfAbsent(project.toString(), key -> new Index());
        graph.taskStatus = full ? "INDEXING" : "INCREMENT";
        kernel.workers().submit(() -> {
            build(project, graph);
            return null;
        });
        return ok(null);
    }

    /** The checked-out branch of the project's Git repository ("" without one or on a detached head). */
    private static String branch(Path project) {
        try {
            String head = Files.readString(project.resolve(".git/HEAD")).trim();
            return head.startsWith("ref: refs/heads/") ? head.substring("ref: refs/heads/".length()) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static KernelStandIn.Reply start(KernelStandIn kernel, KernelStandIn.Request request, boolean full) {
        Path project = project(request);
        Index index = index(request);
        if (full) {
            index.modified.clear();
            index.chunks.clear();
        }
        index.taskStatus = "INDEXING";
        index.paused = false;
        kernel.workers().submit(() -> {
            build(project, index);
            return null;
        });
        return ok(null);
    }

    /** The branches indexed in the projects of the repository at that folder, as the kernel's branch records. */
    private static List<Map<String, Object>> branches(Path repository) {
        List<Map<String, Object>> result = new ArrayList<>();
        INDEXES.forEach((project, index) -> {
            if (Path.of(project).startsWith(repository)) {
                synchronized (index.branches) {
                    index.branches.forEach((branch, time) -> {
                        Map<String, Object> record = new LinkedHashMap<>();
                        record.put("codebase_id", codebaseId(Path.of(project)));
                        record.put("name", Path.of(project).getFileName().toString());
                        record.put("branch_name", branch);
                        record.put("last_success_time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(time));
                        result.add(record);
                    });
                }
            }
        });
        return result;
    }

    /** Reads the files that are new or changed since the last run, drops the ones that are gone. */
    private static void build(Path project, Index index) throws IOException {
        String branch = branch(project);
        List<Path> files = files(project);
        index.fileTotal = files.size();
        index.finished = 0;
        Set<String> present = files.stream().map(Path::toString).collect(Collectors.toSet());
        index.chunks.keySet().removeIf(file -> !present.contains(file));
        index.modified.keySet().removeIf(file -> !present.contains(file));
        for (Path file : files) {
            if (index.paused) {
                return;
            }
            long modified = Files.getLastModifiedTime(file).toMillis();
            if (!Long.valueOf(modified).equals(index.modified.get(file.toString()))) {
                index.chunks.put(file.toString(), chunks(file));
                index.modified.put(file.toString(), modified);
            }
            index.finished++;
        }
        index.lastIndexTime = System.currentTimeMillis();
        if (!branch.isEmpty()) {
            index.branches.put(branch, index.lastIndexTime);
        }
        index.taskStatus = "INDEXED";
    }

    private static List<Chunk> chunks(Path file) {
        List<Chunk> chunks = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (int start = 0; start < lines.size(); start += CHUNK_LINES) {
                int end = Math.min(lines.size(), start + CHUNK_LINES);
                chunks.add(new Chunk(file.toString(), start + 1, end, String.join("\n", lines.subList(start, end))));
            }
        } catch (IOException | RuntimeException e) {
            // not text: not indexed
        }
        return chunks;
    }

    private static List<Path> files(Path project) throws IOException {
        List<String> ignored = new ArrayList<>();
        Path ignoreFile = project.resolve(IGNORE_FILE);
        if (Files.isRegularFile(ignoreFile)) {
            for (String line : Files.readAllLines(ignoreFile)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    ignored.add(line.trim().replace('\\', '/').replaceAll("^/|/$", ""));
                }
            }
        }
        try (Stream<Path> walk = Files.walk(project)) {
            return walk.filter(Files::isRegularFile).filter(file -> {
                String relative = project.relativize(file).toString().replace('\\', '/');
                for (String part : relative.split("/")) {
                    if (SKIPPED.contains(part) || ignored.contains(part)) {
                        return false;
                    }
                }
                return ignored.stream().noneMatch(relative::startsWith) && size(file) <= MAX_FILE_BYTES;
            }).sorted().toList();
        }
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    /** Scores each chunk by how often the query's words occur in it; the best ten are returned. */
    private static KernelStandIn.Reply search(JSONObject body) {
        String root = body.getString("projectRoot");
        Index index = root == null ? null : INDEXES.get(Path.of(root).toAbsolutePath().normalize().toString());
        if (index == null) {
            return KernelStandIn.Reply.json(Map.of("status", "error", "error", "the project is not indexed"));
        }
        List<String> words = Arrays.stream(String.valueOf(body.getString("query")).toLowerCase(Locale.ROOT)
            .split("[^\\p{L}\\p{N}_]+")).filter(word -> word.length() > 1).toList();
        List<Map.Entry<Chunk, Integer>> scored = new ArrayList<>();
        for (List<Chunk> chunks : index.chunks.values()) {
            for (Chunk chunk : chunks) {
                String text = chunk.content().toLowerCase(Locale.ROOT);
                int score = 0;
                for (String word : words) {
                    for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + word.length())) {
                        score++;
                    }
                }
                if (score > 0) {
                    scored.add(Map.entry(chunk, score));
                }
            }
        }
        scored.sort((a, b) -> b.getValue() - a.getValue());
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<Chunk, Integer> entry : scored.subList(0, Math.min(10, scored.size()))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("file_path", entry.getKey().file());
            item.put("startLine", entry.getKey().startLine());
            item.put("endLine", entry.getKey().endLine());
            item.put("content", entry.getKey().content());
            item.put("score", entry.getValue());
            result.add(item);
        }
        JSONObject reply = reply(result);
        reply.put("filePaths", result.stream().map(item -> item.get("file_path")).distinct().toList());
        return KernelStandIn.Reply.json(reply);
    }

    private static String codebaseId(Path project) {
        return java.util.UUID.nameUUIDFromBytes(project.toString().getBytes(StandardCharsets.UTF_8)).toString()
            .replace("-", "");
    }

    private static Index index(KernelStandIn.Request request) {
        return INDEXES.computeIfAbsent(project(request).toString(), key -> new Index());
    }

    private static Path project(KernelStandIn.Request request) {
        String path = request.param("project_path");
        if (path.isEmpty()) {
            List<String> header = request.headers().get("x-opencode-directory");
            path = header == null || header.isEmpty() ? "" : URLDecoder.decode(header.get(0), StandardCharsets.UTF_8);
        }
        if (path.isEmpty()) {
            throw new IllegalArgumentException("no project path");
        }
        return Path.of(path).toAbsolutePath().normalize();
    }

    private static JSONObject reply(Object result) {
        JSONObject reply = new JSONObject(true);
        reply.put("status", "ok");
        if (result != null) {
            reply.put("result", result);
        }
        return reply;
    }

    private static KernelStandIn.Reply ok(Object result) {
        return KernelStandIn.Reply.json(reply(result));
    }
}
