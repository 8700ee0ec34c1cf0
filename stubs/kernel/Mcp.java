/*
 * Part of the kernel stand-in: the MCP servers of each project, run for real through the MCP Java SDK. The plug-in
 * posts its server list (refresh); each new or changed enabled server is started (stdio: the command; remote:
 * streamable HTTP or SSE) and its tools are listed; refresh, connect and the status and tool reads answer once the
 * starts under way have ended (each bounded by its server's timeout), as the plug-in reads a status once. GET /cag/mcp:
 * server -> its tools. The connected servers' tools are offered to the agent loop as SERVER_TOOL and their calls go to
 * the server.
 */
package kernel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

final class Mcp {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Project directory -> server name -> server. */
    private static final Map<String, Map<String, Server>> SERVERS = new ConcurrentHashMap<>();

    private Mcp() {
    }

    private static final class Server {
        final JSONObject config;

        volatile String status = "connecting";

        volatile String error;

        volatile McpSyncClient client;

        volatile List<McpSchema.Tool> tools = List.of();

        /** The start under way or ended last. */
        volatile Future<?> start;

        Server(JSONObject config) {
            this.config = config;
        }
    }

    static void register(KernelStandIn kernel) {
        kernel.route("POST", "/cag/mcp/refresh", request -> refresh(kernel, request));
        kernel.route("GET", "/mcp", request -> {
            Map<String, Object> reply = new LinkedHashMap<>();
            servers(request).values().forEach(Mcp::await);
            servers(request).forEach((name, server) -> reply.put(name, state(server)));
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("GET", "/cag/mcp", request -> { // the agent editor's MCP list: each server with its tools
            Map<String, Object> reply = new LinkedHashMap<>();
            for (Map.Entry<String, Server> entry : servers(request).entrySet()) {
                await(entry.getValue());
                reply.put(entry.getKey(), JSON.parseArray(MAPPER.writeValueAsString(entry.getValue().tools)));
            }
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("GET", "/cag/mcp/{name}", request -> {
            Server server = servers(request).get(request.param("name"));
            if (server == null) {
                return new KernelStandIn.Reply(404, "application/json", "{\"message\":\"no such MCP server\"}");
            }
            await(server);
            JSONObject reply = state(server);
            reply.put("name", request.param("name"));
            reply.put("tools", JSON.parseArray(MAPPER.writeValueAsString(server.tools)));
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("POST", "/cag/mcp/{name}/connect", request -> {
            Server server = servers(request).get(request.param("name"));
            if (server != null) {
                stop(server);
                start(kernel, server);
                await(server);
            }
            return KernelStandIn.Reply.json(server == null ? Map.of("success", false)
                : Map.of("success", "connected".equals(server.status), "status", server.status));
        });
        kernel.route("POST", "/cag/mcp/{name}/disconnect", request -> {
            Server server = servers(request).get(request.param("name"));
            if (server != null) {
                stop(server);
                server.status = "disabled";
            }
            return KernelStandIn.Reply.json(Map.of("success", server != null));
        });
    }

    /** Replaces the project's servers with the posted list; started in the background. */
    private static KernelStandIn.Reply refresh(KernelStandIn kernel, KernelStandIn.Request request) {
        JSONArray posted = request.body().isBlank() ? new JSONArray() : JSON.parseArray(request.body());
        Map<String, Server> servers = servers(request);
        Map<String, Server> previous = new LinkedHashMap<>(servers);
        servers.clear();
        for (int i = 0; i < posted.size(); i++) {
            JSONObject item = posted.getJSONObject(i);
            Server server = new Server(item.getJSONObject("config") == null ? new JSONObject() : item.getJSONObject("config"));
            Server kept = previous.get(item.getString("name"));
            if (kept != null && kept.config.equals(server.config)) {
                // The same configuration again: the running server stays as it is.
                servers.put(item.getString("name"), previous.remove(item.getString("name")));
                continue;
            }
            servers.put(item.getString("name"), server);
            if (server.config.getBooleanValue("enabled")) {
                start(kernel, server);
            } else {
                server.status = "disabled";
            }
        }
        previous.values().forEach(Mcp::stop);
        servers.values().forEach(Mcp::await);
        return KernelStandIn.Reply.json(posted);
    }

    /** Waits until the server's start has ended, at most its timeout. */
    private static void await(Server server) {
        try {
            if (server.start != null) {
                server.start.get(timeout(server), TimeUnit.SECONDS);
            }
        } catch (TimeoutException | ExecutionException e) {
            // still connecting (the status says so) or failed (the start recorded it)
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static int timeout(Server server) {
        return server.config.getIntValue("timeout") > 0 ? server.config.getIntValue("timeout") : 60;
    }

    private static void start(KernelStandIn kernel, Server server) {
        server.status = "connecting";
        server.start = kernel.workers().submit(() -> {
            try {
                int timeout = timeout(server);
                McpSyncClient client = McpClient.sync(transport(server.config))
                    .requestTimeout(Duration.ofSeconds(timeout))
                    .initializationTimeout(Duration.ofSeconds(timeout))
                    .build();
                client.initialize();
                server.tools = client.listTools().tools();
                server.client = client;
                server.status = "connected";
                server.error = null;
            } catch (Exception e) {
                server.status = "failed";
                server.error = String.valueOf(e.getMessage());
            }
            return null;
        });
    }

    private static McpClientTransport transport(JSONObject config) {
        JacksonMcpJsonMapper mapper = new JacksonMcpJsonMapper(MAPPER);
        if ("local".equals(config.getString("type"))) {
            List<String> command = config.getJSONArray("command").toJavaList(String.class);
            if (!runnable(command.get(0))) { // the process cannot start: the server fails at once
                throw new IllegalStateException("command not found: " + command.get(0));
            }
            Map<String, String> env = new LinkedHashMap<>();
            JSONObject environment = config.getJSONObject("environment");
            if (environment != null) {
                environment.forEach((key, value) -> env.put(key, String.valueOf(value)));
            }
            return new StdioClientTransport(ServerParameters.builder(command.get(0))
                .args(new ArrayList<>(command.subList(1, command.size()))).env(env).build(), mapper);
        }
        URI url = URI.create(config.getString("url"));
        String base = url.getScheme() + "://" + url.getAuthority();
        String path = url.getRawPath() == null || url.getRawPath().isEmpty() ? "/" : url.getRawPath();
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject configured = config.getJSONObject("headers");
        if (configured != null) {
            configured.forEach((key, value) -> headers.put(key, String.valueOf(value)));
        }
        if (path.endsWith("/sse")) {
            return HttpClientSseClientTransport.builder(base).sseEndpoint(path).jsonMapper(mapper)
                .customizeRequest(builder -> headers.forEach(builder::header)).build();
        }
        return HttpClientStreamableHttpTransport.builder(base).endpoint(path).jsonMapper(mapper)
            .customizeRequest(builder -> headers.forEach(builder::header)).build();
    }

    /** Whether the command is a file that can run, as given or on the PATH. */
    private static boolean runnable(String command) {
        if (command.contains("/") || command.contains(java.io.File.separator)) {
            return java.nio.file.Files.isExecutable(java.nio.file.Path.of(command));
        }
        for (String dir : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator)) {
            if (!dir.isEmpty() && java.nio.file.Files.isExecutable(java.nio.file.Path.of(dir, command))) {
                return true;
            }
        }
        return false;
    }

    private static void stop(Server server) {
        McpSyncClient client = server.client;
        server.client = null;
        if (client != null) {
            try {
                client.closeGracefully();
            } catch (RuntimeException e) {
                client.close();
            }
        }
    }

    /** The tools of the project's connected servers as the model sees them (OpenAI function form): SERVER_TOOL. */
    static JSONArray schemas(String directory) throws Exception {
        JSONArray schemas = new JSONArray();
        for (Map.Entry<String, Server> entry : SERVERS.getOrDefault(directory, Map.of()).entrySet()) {
            Server server = entry.getValue();
            for (McpSchema.Tool tool : server.client == null ? List.<McpSchema.Tool>of() : server.tools) {
                JSONObject function = new JSONObject(true);
                function.put("name", toolName(entry.getKey(), tool.name()));
                function.put("description", tool.description() == null ? tool.name() : tool.description());
                function.put("parameters", JSON.parseObject(MAPPER.writeValueAsString(tool.inputSchema())));
                schemas.add(KernelStandIn.mutable(Map.of("type", "function", "function", function)));
            }
        }
        return schemas;
    }

    /**
     * Calls the tool the model named (SERVER_TOOL) on its connected server and returns the text of its answer; null
     * when no connected server of the project has that tool. An answer flagged as an error is thrown.
     */
    static String call(String directory, String name, JSONObject input) {
        for (Map.Entry<String, Server> entry : SERVERS.getOrDefault(directory, Map.of()).entrySet()) {
            McpSyncClient client = entry.getValue().client;
            for (McpSchema.Tool tool : client == null ? List.<McpSchema.Tool>of() : entry.getValue().tools) {
                if (toolName(entry.getKey(), tool.name()).equals(name)) {
                    McpSchema.CallToolResult result = client.callTool(
                        new McpSchema.CallToolRequest(tool.name(), input));
                    String text = result.content().stream().map(content -> content instanceof McpSchema.TextContent t
                        ? t.text() : JSON.toJSONString(content)).collect(Collectors.joining("\n"));
                    if (Boolean.TRUE.equals(result.isError())) {
                        throw new IllegalStateException(text);
                    }
                    return text;
                }
            }
        }
        return null;
    }

    private static String toolName(String server, String tool) {
        return (server + "_" + tool).replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    private static JSONObject state(Server server) {
        JSONObject state = new JSONObject(true);
        state.put("status", server.status);
        if (server.error != null) {
            state.put("error", server.error);
        }
        return state;
    }

    private static Map<String, Server> servers(KernelStandIn.Request request) {
        List<String> header = request.headers().get("x-opencode-directory");
        String dir = header == null || header.isEmpty() ? request.param("directory") : header.get(0);
        return SERVERS.computeIfAbsent(URLDecoder.decode(dir, StandardCharsets.UTF_8), key -> new ConcurrentHashMap<>());
    }
}
