/*
 * Stand-in for the plug-in's kernel binary ("webserver serve --port N"), which no registry serves. The build places a
 * launcher script at /kernel/<os-arch>/webserver that runs this class; the plug-in's AgentKernelListener extracts and
 * starts it as it would the binary. It answers on 127.0.0.1:N through a path -> handler table (other parts add their
 * endpoints with route(...)), keeps sessions, messages and the settings stores (rules, skills, agents, configs, cron
 * tasks, goals, memory, preferences, permissions, ...) in memory and in a JSON file under KERNEL_DATA_DIR, streams
 * /event as server-sent events, and runs prompts as an agent loop against the model stand-in (OpenAI chat form at the
 * inferhubBaseUrl the plug-in PATCHes into /v1/config, or KERNEL_MODEL_URL), doing the tools it asks for for real.
 * On start it loads the plug-ins of its global config and applies their config hooks (Plugins: run by node).
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class KernelStandIn implements AutoCloseable {
    /** One request: method, path, path parameters ({name} segments), query parameters and body. */
    public record Request(String method, String path, Map<String, String> params, Map<String, String> query,
        String body, Map<String, List<String>> headers) {
        public JSONObject json() {
            String text = body.trim();
            return text.startsWith("{") ? JSON.parseObject(text) : new JSONObject();
        }

        public String param(String name) {
            return params.getOrDefault(name, query.getOrDefault(name, ""));
        }
    }

    /** A reply: status, content type and text. */
    public record Reply(int status, String type, String body, Map<String, String> headers) {
        public Reply(int status, String type, String body) {
            this(status, type, body, Map.of());
        }

        public static Reply json(Object value) {
            return new Reply(200, "application/json", value instanceof String s ? s : JSON.toJSONString(value));
        }
    }

    /** A handler of one route. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private record Route(String method, String[] segments, Handler handler) {
    }

    private final HttpServer server;

    private final List<Route> routes = new CopyOnWriteArrayList<>();

    /** The /event streams: each with the project folder it asked for ("" = every project). */
    private final Map<BlockingQueue<String>, String> subscribers = new java.util.concurrent.ConcurrentHashMap<>();

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "kernel-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final String password = System.getenv().getOrDefault("OPENCODE_SERVER_PASSWORD", "");

    private final String username = System.getenv().getOrDefault("OPENCODE_SERVER_USERNAME", "");

    /** Everything the kernel keeps: "sessions", "messages" (session id -> list) and the named stores. */
    final JSONObject state;

    private final Path stateFile;

    final Sessions sessions;

    final Goals goals;

    public KernelStandIn(int port, Path dataDir) throws IOException {
        stateFile = dataDir == null ? null : dataDir.resolve("kernel-stand-in.json");
        JSONObject saved = stateFile != null && Files.isRegularFile(stateFile)
            ? JSON.parseObject(Files.readString(stateFile)) : null;
        state = saved != null ? saved : new JSONObject(true);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(workers);
        server.createContext("/", this::dispatch);
        sessions = new Sessions(this);
        goals = new Goals(this);
        route("GET", "/global/health", request -> Reply.json(Map.of("healthy", true, "version", "stand-in")));
        route("POST", "/instance/dispose", request -> Reply.json(true));
        sessions.register();
        goals.register();
        new Checkpoints(this).register();
        Commands.register(this);
        Stores.register(this);
        Comm.register(this);
        Rules.register(this);
        Mcp.register(this);
        Skills.register(this);
        Codebase.register(this);
        Plugins.register(this);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i < args.length - 1; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        String dataDir = System.getenv("KERNEL_DATA_DIR");
        Path dir = dataDir == null || dataDir.isEmpty() ? null : Files.createDirectories(Paths.get(dataDir));
        KernelStandIn kernel = new KernelStandIn(port, dir);
        System.out.println("[kernel] listening on " + kernel.baseUrl());
        // the plug-in ends the kernel by ending its process; the stand-in also ends when its parent does
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a route; "{name}" segments match one path segment, a trailing "*" matches the rest. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(0, new Route(method, pattern.substring(1).split("/"), handler));
    }

    @Override
    public void close() {
        server.stop(0);
        workers.shutdownNow();
    }

    /** Sends one event to every /event subscriber: {"type": type, "properties": properties}. */
    public void publish(String type, Object properties) {
        JSONObject event = new JSONObject(true);
        event.put("type", type);
        event.put("properties", properties);
        String line = "data: " + event.toJSONString() + "\n\n";
        System.out.println("[kernel] event " + type);
        String directory = directoryOf(event.getJSONObject("properties"));
        subscribers.forEach((queue, wanted) -> {
            if (wanted.isEmpty() || directory.isEmpty() || wanted.equals(directory)) {
                queue.offer(line);
            }
        });
    }

    /** The project folder of the session an event is about, "" when it is about none. */
    private String directoryOf(JSONObject properties) {
        if (properties == null) {
            return "";
        }
        String sessionId = properties.getString("sessionID") != null ? properties.getString("sessionID")
            : properties.getString("sessionId");
        JSONObject part = properties.getJSONObject("part");
        JSONObject info = properties.getJSONObject("info");
        if (sessionId == null && part != null) {
            sessionId = part.getString("sessionID");
        }
        if (sessionId == null && info != null) {
            sessionId = info.getString("sessionID") != null ? info.getString("sessionID") : info.getString("id");
        }
        JSONObject session = sessionId == null ? null : store("sessions").getJSONObject(sessionId);
        String directory = session == null ? null : session.getString("directory");
        return directory == null ? "" : directory;
    }

    /** A named store of the state (created empty). */
    public JSONObject store(String name) {
        synchronized (state) {
            JSONObject store = state.getJSONObject(name);
            if (store == null) {
                store = new JSONObject(true);
                state.put(name, store);
            }
            return store;
        }
    }

    /** Writes the state to its file. */
    public void save() {
        if (stateFile == null) {
            return;
        }
        synchronized (state) {
            try {
                // written beside it and moved in whole, so a kernel stopped while writing leaves no empty state
                Path written = Files.writeString(Files.createTempFile(stateFile.getParent(), "kernel", ".json"),
                    state.toJSONString());
                Files.move(written, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                System.out.println("[kernel] cannot save state: " + e);
            }
        }
    }

    public ExecutorService workers() {
        return workers;
    }

    /** A JSON object holding a copy of the map (fastjson's JSONObject(Map) would wrap the map itself). */
    static JSONObject mutable(Map<String, ?> map) {
        return new JSONObject(new LinkedHashMap<>(map));
    }

    static String newId(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            URI uri = exchange.getRequestURI();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[kernel] " + exchange.getRequestMethod() + " " + uri.getPath());
            if (!password.isEmpty() && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, new Reply(401, "text/plain", "Unauthorized"));
                return;
            }
            if ("/event".equals(uri.getPath())) {
                stream(exchange);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            Route route = match(exchange.getRequestMethod(), uri.getPath(), params);
            if (route == null) {
                send(exchange, new Reply(404, "application/json", "{\"name\":\"NotFound\",\"message\":\"no such path\"}"));
                return;
            }
            Request request = new Request(exchange.getRequestMethod(), uri.getPath(), params, query(uri.getRawQuery()),
                body, exchange.getRequestHeaders());
            Reply reply;
            try {
                reply = route.handler().handle(request);
            } catch (IllegalArgumentException e) {
                reply = new Reply(400, "application/json", JSON.toJSONString(Map.of("name", "BadRequest",
                    "message", String.valueOf(e.getMessage()), "error", String.valueOf(e.getMessage()))));
            } catch (Exception e) {
                reply = new Reply(500, "application/json",
                    JSON.toJSONString(Map.of("name", "UnknownError", "message", String.valueOf(e))));
            }
            send(exchange, reply);
        }
    }

    private boolean authorized(String header) {
        String expected = "Basic " + Base64.getEncoder()
            .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    private Route match(String method, String path, Map<String, String> params) {
        String[] parts = path.substring(1).split("/");
        for (Route route : routes) {
            if (!route.method().equals(method)) {
                continue;
            }
            Map<String, String> found = new LinkedHashMap<>();
            String[] segments = route.segments();
            boolean rest = segments.length > 0 && "*".equals(segments[segments.length - 1]);
            int fixed = rest ? segments.length - 1 : segments.length;
            if (rest ? parts.length < fixed : parts.length != fixed) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < fixed && ok; i++) {
                if (segments[i].startsWith("{")) {
                    found.put(segments[i].substring(1, segments[i].length() - 1),
                        URLDecoder.decode(parts[i], StandardCharsets.UTF_8));
                } else {
                    ok = segments[i].equals(parts[i]);
                }
            }
            if (ok) {
                if (rest) {
                    found.put("*", String.join("/", java.util.Arrays.copyOfRange(parts, fixed, parts.length)));
                }
                params.putAll(found);
                return route;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return query;
    }

    private void stream(HttpExchange exchange) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        String wanted = query(exchange.getRequestURI().getRawQuery()).getOrDefault("directory", "");
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        subscribers.put(queue, wanted);
        queue.offer("data: {\"type\":\"server.connected\",\"properties\":{}}\n\n");
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                String line = queue.poll(10, TimeUnit.SECONDS);
                if (line == null) {
                    line = "data: {\"type\":\"server.heartbeat\",\"properties\":{}}\n\n";
                }
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            subscribers.remove(queue);
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.body() == null ? new byte[0] : reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply.type());
        reply.headers().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    /** The session list of the state. */
    JSONArray list(JSONObject store, String key) {
        synchronized (state) {
            JSONArray array = store.getJSONArray(key);
            if (array == null) {
                array = new JSONArray();
                store.put(key, array);
            }
            return array;
        }
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    static final Map<String, Object> OK = Map.of("success", true);
}
