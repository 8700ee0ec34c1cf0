/*
 * Stand-in for the cloud service the plug-in talks to (no such server can be reached here): a small HTTP server on
 * 127.0.0.1 with a path -> handler table. Each part adds the endpoints its code calls. Every request is printed as
 * "[cloud] METHOD path body" and kept in requests(), so a run or a test can read what the plug-in posted.
 * Start: new CloudStandIn(port) (0 = any free port), or main with the port (default 18089).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class CloudStandIn implements AutoCloseable {
    /** The port of the stand-in's default address (pom property toolkit.cloud.url). */
    public static final int DEFAULT_PORT = 18089;

    /** One received request. */
    public record Request(String method, String path, String query, String body, com.sun.net.httpserver.Headers headers) {
        public JSONObject json() {
            return body.isEmpty() ? new JSONObject() : JSONObject.parseObject(body);
        }

        /** A request header, "" when absent. */
        public String header(String name) {
            return headers.getFirst(name) == null ? "" : headers.getFirst(name);
        }
    }

    /** Marks a reply with its own status and headers: marker, status, header lines, empty line, body. */
    private static final String REPLY = "\u0000reply ";

    /** The time a model takes to its first event (ms). */
    private static final int FIRST_EVENT_MS = 100;

    /** The time a model takes from one event to the next (ms). */
    private static final int NEXT_EVENT_MS = 20;

    private final HttpServer server;

    private final Map<String, Function<Request, String>> handlers = new LinkedHashMap<>();

    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        // usage reporting: votes, accepts and chat records are taken as they come
        handlers.put("/api/chat-vote-answer", request -> ok(true));
        handlers.put("/api/code-accept-answer", request -> ok(true));
        handlers.put("/api/chat-record-request", request -> ok(true));
        // embedding model (OpenAI form): a vector computed from the words of each input; the workspace chat's request
        // (sent with an agent-type header) reads it as one SSE event, the codebase index's as plain JSON
        handlers.put("/api/get-embeddings-retrieval", CloudStandIn::embeddings);
        // MCP marketplace
        handlers.put("/api/mcp-marketplace-query", Marketplace::query);
        handlers.put("/api/mcp-marketplace-categories", request -> ok(Marketplace.CATEGORIES));
        handlers.put("/api/mcp-marketplace-tags", request -> ok(Marketplace.TAGS));
        handlers.put("/api/mcp-marketplace-publishers", request -> ok(Marketplace.PUBLISHERS));
        handlers.put("/api/mcp-marketplace-ranklist-index", Marketplace::ranks);
        handlers.put("/api/mcp-marketplace-ranklist-more", Marketplace::ranks);
        handlers.put("/api/mcp-marketplace-server-detail", Marketplace::detail);
        handlers.put("/api/mcp-marketplace-server-download-complete", request -> ok(true));
        handlers.put("/api/mcp-marketplace-server-call-complete", request -> ok(true));
        handlers.put("/api/get-agent-mcps", Marketplace::agentMcps);
        handlers.put("/download/nodejs", ToolArchives::archive);
        handlers.put("/download/uv", ToolArchives::archive);
        handlers.put("/v1/chat/completions", ModelStandIn::chat);
        handlers.put("/api/inferhub/v1/chat/completions", ModelStandIn::chat); // the model at the plug-in's inferhub address
        handlers.put("/api/user-content-usage", Billing::usage);
        handlers.put("/docs/privacy", Privacy::privacy);
        handlers.put("/api/marketplace-plugins", Foundation::plugins);
        handlers.put("/download/plugin.zip", Foundation::pluginArchive);
        handlers.put("/snap-engine/health", Foundation::health);
        handlers.put("/bak/snap-engine/health", Foundation::health);
        handlers.put("/api/chat-feedback-image", Foundation::feedbackUploadUrl);
        handlers.put("/obs/feedback", Foundation::storeFeedbackFile);
        handlers.put("/api/chat-feedback", Foundation::feedback);
        handlers.put("/complain", Foundation::complaint);
        handlers.put("/api/mammoth-opentelemetry", Foundation::telemetry); // OTLP logs and traces (protobuf), signed
        handlers.put("/api/get-chat-session", ChatStandIn::session);
        handlers.put("/api/get-chat-answer", ChatStandIn::answer);
        handlers.put("/api/query-merge-prompt", ChatStandIn::mergePrompt);
        handlers.put("/api/get-external-answer", CompletionModel::answer);
        handlers.put("/api/policy-bundle", PolicyCenter::bundle);
        SkillMarket.register(this);
        KnowledgeRepos.register(this);
        Gts.register(this);
        Benefits.register(this);
        Welfare.register(this);
        handlers.put("/api/queue-status", Queue::status);
        CloudCodebase.register(this);
        Agents.register(this);
        ModelCatalogue.register(this);
        handlers.put("/api/ux-cv-model", UxCvModel::recognize);
        handlers.put("/authui/login", SignIn::page);
        handlers.put("/v1/oauth2/token", SignIn::token);
        handlers.put("/api/promptmaster-jar-update-info", request -> ExtensionModeEndpoints.jarUpdateInfo(request, baseUrl()));
        handlers.put("/api/promptmaster-plugin-update-info", ExtensionModeEndpoints::pluginUpdateInfo);
        handlers.put("/api/promptmaster-plugin-version", request -> ok(true));
        server.createContext("/api/promptmaster-jar/", ExtensionModeEndpoints::downloadJar);
        handlers.put("/iam/v3/auth/tokens", SignIn::iamPassword);
        handlers.put("/iam/v3.0/OS-CREDENTIAL/securitytokens", SignIn::iamTemporaryCredential);
        handlers.put("/third-get-token-url", SignIn::thirdToken);
        handlers.put("/third-refresh-token-url", SignIn::thirdRefresh);
        handlers.put("/api/session-manage", SignIn::deviceSessions);
        handlers.put("/api/snap-current-user", SignIn::currentUser);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("[cloud] listening on " + cloud.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Adds or replaces the handler of a path (a path also serves the paths below it). */
    public void handle(String path, Function<Request, String> handler) {
        handlers.put(path, handler);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final String BINARY = "\u0000binary:";

    /** A reply of bytes (a file download) rather than JSON text. */
    public static String binary(byte[] data) {
        return BINARY + java.util.Base64.getEncoder().encodeToString(data);
    }

    /** {"code":200,"message":"ok","data":data}, the reply form of the service. */
    public static String ok(Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", 200);
        reply.put("message", "ok");
        reply.put("success", true);
        reply.put("data", data);
        return reply.toJSONString();
    }

    /** A reply that sends the client on to the address (302 Found). */
    public static String redirect(String location) {
        return reply(302, Map.of("Location", location), "");
    }

    /** A reply with its own status and headers (the other replies are 200 with JSON). */
    public static String reply(int status, Map<String, String> headers, String body) {
        StringBuilder reply = new StringBuilder(REPLY).append(status).append('\n');
        headers.forEach((name, value) -> reply.append(name).append(": ").append(value).append('\n'));
        return reply.append('\n').append(body).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), uri.getPath(),
            uri.getRawQuery() == null ? "" : uri.getRawQuery(), body, exchange.getRequestHeaders());
        requests.add(request);
        System.out.println("[cloud] " + request.method() + " " + request.path()
            + (request.query().isEmpty() ? "" : "?" + request.query()) + (body.isEmpty() ? "" : " " + body));
        Function<Request, String> handler = null;
        for (Map.Entry<String, Function<Request, String>> entry : handlers.entrySet()) {
            if (request.path().equals(entry.getKey()) || request.path().startsWith(entry.getKey() + "/")) {
                handler = entry.getValue();
            }
        }
        int status = 200;
        String reply;
        if (handler == null) {
            status = 404;
            reply = "{\"code\":404,\"message\":\"no such path\"}";
        } else {
            try {
                reply = handler.apply(request);
            } catch (RuntimeException e) {
                status = 400;
                reply = "{\"code\":400,\"message\":\"" + e + "\"}";
            }
        }
        if (reply.startsWith(REPLY)) {
            String[] head = reply.substring(REPLY.length(), reply.indexOf("\n\n")).split("\n");
            status = Integer.parseInt(head[0]);
            for (int i = 1; i < head.length; i++) {
                exchange.getResponseHeaders().add(head[i].substring(0, head[i].indexOf(':')),
                    head[i].substring(head[i].indexOf(':') + 2));
            }
            reply = reply.substring(reply.indexOf("\n\n") + 2);
        }
        boolean binary = reply.startsWith(BINARY);
        byte[] bytes = binary ? java.util.Base64.getDecoder().decode(reply.substring(BINARY.length()))
            : reply.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().add("Content-Type", binary ? "application/octet-stream" : "application/json");
        }
        // server-sent events (a model's answer) come as a stream: its header at once, its events once the model has
        // begun, one by one (the client reads them as they come, not as one finished body)
        boolean events = !binary && reply.startsWith("data:");
        exchange.sendResponseHeaders(status, events ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!events) {
                out.write(bytes);
                return;
            }
            // each event written and flushed on its own, a while after the one before, as a model streams them
            int pause = FIRST_EVENT_MS;
            for (String event : reply.split("(?<=\n\n)")) {
                // -Dcloud.events.cut=true: each event in two writes, cut at its middle, so the client reads it in two
                int middle = Boolean.getBoolean("cloud.events.cut") ? event.length() / 2 : 0;
                for (String piece : middle > 0 ? List.of(event.substring(0, middle), event.substring(middle))
                    : List.of(event)) {
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    pause = NEXT_EVENT_MS;
                    out.write(piece.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
    }

    /** Query parameter of a request, "" when absent. */
    static String param(Request request, String name) {
        for (String pair : request.query().split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length > 1) {
                return java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static final int EMBEDDING_SIZE = 64;

    private static String embeddings(Request request) {
        JSONObject body = request.json();
        Object input = body.get("input");
        List<String> texts = input instanceof JSONArray array ? array.toJavaList(String.class) : List.of(String.valueOf(input));
        JSONArray data = new JSONArray();
        for (int i = 0; i < texts.size(); i++) {
            float[] vector = new float[EMBEDDING_SIZE];
            for (String word : texts.get(i).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty()) {
                    vector[Math.floorMod(word.hashCode(), EMBEDDING_SIZE)] += 1;
                }
            }
            JSONObject item = new JSONObject(true);
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", vector);
            data.add(item);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("object", "list");
        reply.put("model", body.getString("model"));
        reply.put("data", data);
        return request.header("agent-type").isEmpty() ? reply.toJSONString() : "data:" + reply.toJSONString();
    }

    /** A small MCP server catalogue. */
    static final class Marketplace {
        static final JSONArray CATEGORIES = JSONArray.parseArray(
            "[{\"id\":1,\"name\":\"Developer tools\"},{\"id\":2,\"name\":\"Data\"}]");

        static final JSONArray TAGS = JSONArray.parseArray(
            "[{\"id\":\"git\",\"name\":\"git\"},{\"id\":\"files\",\"name\":\"files\"},{\"id\":\"db\",\"name\":\"database\"}]");

        static final JSONArray PUBLISHERS = JSONArray.parseArray("[{\"id\":7,\"name\":\"modelcontextprotocol\"}]");

        static final JSONArray SERVERS = JSONArray.parseArray("["
            + "{\"id\":\"s1\",\"manifestId\":\"filesystem\",\"publisherId\":\"7\",\"publisher\":\"modelcontextprotocol\","
            + "\"name\":\"Filesystem\",\"description\":\"Read and write files\",\"categoryId\":1,\"tagList\":[{\"id\":\"files\","
            + "\"name\":\"files\"}],\"version\":\"1.0.0\",\"downloadNum\":120,\"isOfficial\":1,\"command\":\"npx\","
            + "\"args\":[\"-y\",\"@modelcontextprotocol/server-filesystem\",\".\"]},"
            + "{\"id\":\"s2\",\"manifestId\":\"git\",\"publisherId\":\"7\",\"publisher\":\"modelcontextprotocol\",\"name\":\"Git\","
            + "\"description\":\"Read a git repository\",\"categoryId\":1,\"tagList\":[{\"id\":\"git\",\"name\":\"git\"}],"
            + "\"version\":\"1.0.0\",\"downloadNum\":80,\"isOfficial\":1,\"command\":\"uvx\",\"args\":[\"mcp-server-git\"]},"
            + "{\"id\":\"s3\",\"manifestId\":\"sqlite\",\"publisherId\":\"7\",\"publisher\":\"modelcontextprotocol\",\"name\":\"SQLite\","
            + "\"description\":\"Query a SQLite database\",\"categoryId\":2,\"tagList\":[{\"id\":\"db\",\"name\":\"database\"}],"
            + "\"version\":\"1.0.0\",\"downloadNum\":40,\"isOfficial\":0,\"command\":\"uvx\",\"args\":[\"mcp-server-sqlite\"]}]");

        static String query(Request request) {
            JSONObject body = request.json();
            String keyword = body.getString("keyWord");
            List<String> tags = body.getJSONArray("tagIdList") == null ? List.of()
                : body.getJSONArray("tagIdList").toJavaList(String.class);
            List<Integer> categories = body.getJSONArray("categoryIdList") == null ? List.of()
                : body.getJSONArray("categoryIdList").toJavaList(Integer.class);
            List<JSONObject> found = SERVERS.toJavaList(JSONObject.class).stream()
                .filter(s -> keyword == null || keyword.isEmpty()
                    || (s.getString("name") + " " + s.getString("description")).toLowerCase(Locale.ROOT)
                        .contains(keyword.toLowerCase(Locale.ROOT)))
                .filter(s -> tags.isEmpty() || s.getJSONArray("tagList").stream()
                    .anyMatch(t -> tags.contains(((JSONObject) t).getString("id"))))
                .filter(s -> categories.isEmpty() || categories.contains(s.getInteger("categoryId")))
                .collect(Collectors.toList());
            int pageSize = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : 10;
            int pageNum = Math.max(1, body.getIntValue("pageNum"));
            int from = Math.min(found.size(), (pageNum - 1) * pageSize);
            JSONObject page = new JSONObject(true);
            page.put("total", found.size());
            page.put("data", found.subList(from, Math.min(found.size(), from + pageSize)));
            return ok(page);
        }

        /** The agent center's MCP list (hc edition): a page of servers whose name holds keyWord, each with its start config. */
        static String agentMcps(Request request) {
            String keyword = param(request, "keyWord").toLowerCase(Locale.ROOT);
            List<JSONObject> found = SERVERS.toJavaList(JSONObject.class).stream()
                .filter(s -> s.getString("name").toLowerCase(Locale.ROOT).contains(keyword))
                .collect(Collectors.toList());
            int pageSize = param(request, "pageSize").isEmpty() ? 10 : Integer.parseInt(param(request, "pageSize"));
            int pageNum = param(request, "pageNum").isEmpty() ? 1 : Math.max(1, Integer.parseInt(param(request, "pageNum")));
            int from = Math.min(found.size(), (pageNum - 1) * pageSize);
            List<JSONObject> data = new ArrayList<>();
            for (JSONObject server : found.subList(from, Math.min(found.size(), from + pageSize))) {
                JSONObject item = new JSONObject(true);
                item.putAll(server);
                item.put("aliasName", server.getString("publisher"));
                item.put("icon", "");
                JSONObject start = new JSONObject(true);
                start.put("command", server.getString("command"));
                start.put("args", server.get("args"));
                start.put("env", new JSONObject());
                item.put("serverconfig", new JSONObject(Map.of("mcpServers", Map.of(server.getString("manifestId"), start)))
                    .toJSONString());
                data.add(item);
            }
            JSONObject page = new JSONObject(true);
            page.put("total", found.size());
            page.put("data", data);
            return ok(page);
        }

        static String ranks(Request request) {
            String count = param(request, "count");
            int limit = count.isEmpty() ? 3 : Integer.parseInt(count);
            String tagId = param(request, "tagId");
            List<Object> byDownloads = SERVERS.stream()
                .filter(s -> tagId.isEmpty() || tagId.equals(((JSONObject) s).getString("categoryId")))
                .sorted((a, b) -> ((JSONObject) b).getIntValue("downloadNum") - ((JSONObject) a).getIntValue("downloadNum"))
                .limit(limit).collect(Collectors.toList());
            JSONObject rank = new JSONObject(true);
            rank.put("id", "hot");
            rank.put("name", "Most downloaded");
            rank.put("rankType", "download");
            rank.put("data", byDownloads);
            return ok(List.of(rank));
        }

        static String detail(Request request) {
            String path = request.path();
            String manifestId = path.substring(path.lastIndexOf('/') + 1);
            String publisherId = param(request, "publisherId");
            JSONObject server = SERVERS.toJavaList(JSONObject.class).stream()
                .filter(s -> s.getString("manifestId").equals(manifestId) || s.getString("id").equals(manifestId))
                .filter(s -> publisherId.isEmpty() || s.getString("publisherId").equals(publisherId))
                .findFirst().orElse(null);
            if (server == null) {
                return "{\"code\":404,\"message\":\"no such server\"}";
            }
            JSONObject start = new JSONObject(true);
            start.put("command", server.getString("command"));
            start.put("args", server.get("args"));
            start.put("env", new JSONObject());
            JSONObject launcher = new JSONObject(true);
            launcher.put("command", server.getString("command"));
            launcher.put("config", new JSONObject(Map.of("mcpServers", Map.of(server.getString("manifestId"), start))));
            JSONObject detail = new JSONObject(true);
            detail.putAll(server);
            detail.put("env", new JSONObject());
            detail.put("config", new JSONObject(Map.of(server.getString("command"), launcher)));
            return ok(detail);
        }
    }
}
