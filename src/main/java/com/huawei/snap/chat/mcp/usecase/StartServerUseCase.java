/*
 * Starts, or restarts, one MCP server for a project and returns its description with connection
 * status, tools and any error text. startServer drops any registered entry for the id, reads the
 * stored configuration, builds a stdio, streamable-HTTP or SSE transport from it, then wraps the
 * transport in an async MCP client that is registered, initialized and asked for its tools.
 * Standard-error output and transport exceptions collect in one shared buffer that supplies the
 * error text on failure. For the CodeAgent agent, status, tools and error are then overwritten
 * from the project's MCP data before the final registration, all under one static lock.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.CommandLineUtils;
import com.huawei.codeelf.common.util.ToolEnvInstallUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.config.DefaultJsonSchemaValidator;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.repository.McpServerRegistryImpl;
import com.huawei.snap.chat.tool.mcp.NotificationMessageRouter;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.PlatformUtils;
import com.huawei.snap.chat.util.bean.GetMcpItemResp;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import io.modelcontextprotocol.client.McpAsyncClient;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

@Singleton
public class StartServerUseCase {
    private static final Logger log = LoggerFactory.getLogger(StartServerUseCase.class);
    /**
     * Per-project registry of servers; startServer removes the id from it, then adds the same id
     * twice, once before connecting and once with the final result.
     */
    @Inject
    McpServerRegistry mcpServerRegistry;

    /**
     * Source of the stored configuration, looked up by the same id the registry uses.
     */
    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    /**
     * Static, so every startServer call on any instance and any project waits while another one
     * blocks on initialize or listTools, for up to the configured timeout.
     */
    private static final Object LOCK = new Object();

    @Inject
    public StartServerUseCase() {
    }

    /**
     * Connection failure is not thrown to the caller: it comes back as a DISCONNECTED status plus
     * error text on the returned DAO, after blocking calls to the client's initialize and
     * listTools.
     */
    public ExtensionMessage.McpServerDAO startServer(Project project, String id) {
        ExtensionMessage.McpServerDAO serverDAO;
        synchronized (LOCK) {
            // 检查服务器是否已经连接, 如果是，先断开连接
            ExtensionMessage.McpServerDAO serverById = mcpServerRegistry.getServerById(project, id);
            if (serverById != null) {
                log.info("removeServer:{}", id);
                mcpServerRegistry.removeServer(project, id);
            }

            McpServerConfiguration server = mcpConfigurationRepository.getServerById(id);
            serverDAO = McpServerConfiguration.toDao(server);

            McpClientTransport transport = null;
            // Buffer filled by the transport callbacks below, each append synchronized on this
            // reference; the AtomicReference gives the lambdas a final handle to it.
            AtomicReference<StringBuilder> error = new AtomicReference<>(new StringBuilder());
            // Stays null for the HTTP and SSE branches; for stdio it holds the tool check result,
            // whose non-empty first element outranks all other error text.
            Pair<String, String> installErrorMessage = null;

            ObjectMapper objectMapper = new ObjectMapper();
            // Falls back to an empty map so both request customizers can always iterate it.
            Map<String, String> headers = Optional.ofNullable(server.getHeaders()).orElse(Collections.emptyMap());

            if (server.getTransportType() == McpServerConfiguration.TransportType.STDIO) {
                try {
                    List<String> argsArray = server.getArgs();
                    List<String> args = new ArrayList<>();
                    if (argsArray != null) {
                        args.addAll(argsArray);
                    }
                    String command = server.getCommand();
                    // A null env becomes an empty map, so the process builder always gets a map.
                    Map<String, String> env = Objects.requireNonNullElse(server.getEnv(), new HashMap<>());
                    String os = System.getProperty("os.name").toLowerCase();
                    // Matching ignores case; on Windows npx is launched through its .cmd wrapper,
                    // elsewhere any spelling such as NPX becomes npx.
                    if ("npx".equalsIgnoreCase(command)) {
                        if (os.contains("win")) {
                            command = "npx.cmd";
                        } else {
                            command = "npx";
                        }
                    }

                    // java is resolved to JAVA_HOME/bin/java; with JAVA_HOME unset the string
                    // "null" becomes the path prefix.
                    if ("java".equalsIgnoreCase(command)) {
                        String javaHome = System.getenv("JAVA_HOME");
                        command = javaHome + File.separator + "bin" + File.separator + "java";
                    }

                    // Any case spelling of uvx is normalized to lower case, and args is copied
                    // into a new list.
                    if ("uvx".equalsIgnoreCase(command)) {
                        args = new ArrayList<>(args);
                        command = "uvx";
                    }

                    // A non-empty first element from the check with false triggers a second check
                    // with true and a switch to the local install path; the second result is what
                    // the failure branch later reports.
                    installErrorMessage = CommandLineUtils.checkToolStatus(command, false);
                    if (StringUtils.isNotEmpty(installErrorMessage.getFirst())) {
                        installErrorMessage = CommandLineUtils.checkToolStatus(command, true);
                        command = handleCommandLocalPath(command);
                    }

                    // Matches only a bare npx, which on Windows has already become npx.cmd above.
                    if ("npx".equalsIgnoreCase(command)) {
                        command = CommandLineUtils.checkCmdPlatform(command);
                    }

                    ServerParameters params = ServerParameters.builder(command)
                            .args(args)
                            .env(env)
                            .build();

                    // The JSON mapper wraps the ObjectMapper created for this call.
                    transport = new StdioClientTransport(params, new JacksonMcpJsonMapper(objectMapper));
                    ((StdioClientTransport) transport).setStdErrorHandler(string -> {
                        // Stderr text is appended without separators, so server output runs
                        // together unless it carries its own newlines.
                        synchronized (error) {
                            error.get().append(string);
                        }
                    });
                } catch (Exception e) {
                    // Any failure here leaves transport null for the client step below.
                    log.error("Failed to handle stdio type:", e);
                }
            } else if (server.getTransportType() == McpServerConfiguration.TransportType.STREAMABLE_HTTP) {
                try {
                    URL url = new URL(serverDAO.getUrl());
                    String baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : (":" + url.getPort()));
                    String urlPath = (url.getPath().isEmpty() ? "/" : url.getPath())
                            + (url.getQuery() == null ? "" : "?" + url.getQuery());
                    transport = HttpClientStreamableHttpTransport.builder(baseUrl)
                            .endpoint(urlPath)
                            .jsonMapper(new JacksonMcpJsonMapper(objectMapper))
                            .openConnectionOnStartup(false)
                            .customizeRequest(builder -> {
                                // The login id is read each time a request is built; configured
                                // headers are added after the two fixed ones.
                                builder.header("X-USER-ID", LoginService.getInstance().getId());
                                builder.header("X-APP-ID", "CodeMate");
                                headers.forEach(builder::header);
                            })
                            .build();
                    // Each transport exception is recorded as a full stack trace followed by a
                    // newline; a null throwable is recorded as unknown.
                    transport.setExceptionHandler(t -> {
                        synchronized (error) {
                            if (t != null) {
                                StringWriter sw = new StringWriter();
                                t.printStackTrace(new PrintWriter(sw));
                                error.get().append(sw).append("\n");
                            } else {
                                error.get().append("unknown transport exception\n");
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    log.warn("init HttpClientStreamableHttpTransport for {} error: {}", serverDAO.getUrl(), e.getMessage());
                }
            } else {
                try {
                    String url = serverDAO.getUrl();
                    URL parsedUrl = new URL(url);
                    // Unlike the streamable branch, an empty path stays empty and the SSE endpoint
                    // is not overridden; getAuthority keeps any user info and port in the base
                    // URL.
                    String urlPath = parsedUrl.getPath() + (parsedUrl.getQuery() == null ? "" : "?" + parsedUrl.getQuery());
                    String baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getAuthority();
                    HttpClientSseClientTransport.Builder transportBuilder = HttpClientSseClientTransport.builder(baseUrl)
                            .jsonMapper(new JacksonMcpJsonMapper(objectMapper));
                    if (!StringUtils.isEmpty(urlPath)) {
                        transportBuilder = transportBuilder.sseEndpoint(urlPath);
                    }

                    transport = transportBuilder
                            .customizeRequest(builder -> {
                                builder.header("X-USER-ID", LoginService.getInstance().getId());
                                builder.header("X-APP-ID", "CodeMate");
                                headers.forEach(builder::header);
                            })
                            .build();
                } catch (MalformedURLException e) {
                    log.warn("init HttpClientSseClientTransport for {} error: {}", serverDAO.getUrl(), e.getMessage());
                }
            }

            McpAsyncClient client = null;
            // Read before connecting; only the value CodeAgent changes the outcome below.
            String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
            // Stays -1 unless the connection fails while the stdio process is still alive.
            long pid = -1;
            try {
                // Server logging notifications are forwarded through the project's router
                // consumer.
                Function<McpSchema.LoggingMessageNotification, Mono<Void>> bridgeConsumer = NotificationMessageRouter.getInstance().getBridgeConsumer(project);
                // A timeout of zero or less falls back to 30. The value is read as seconds for both
                // the request and the initialization timeout.
                int timeout = server.getTimeout() > 0 ? server.getTimeout() : 30;
                List<Function<McpSchema.LoggingMessageNotification, Mono<Void>>> consumers = new ArrayList<>();
                consumers.add(bridgeConsumer);
                client = McpClient.async(transport)
                        .requestTimeout(Duration.of(timeout, ChronoUnit.SECONDS))
                        .initializationTimeout(Duration.of(timeout, ChronoUnit.SECONDS))
                        .jsonSchemaValidator(new DefaultJsonSchemaValidator())
                        .loggingConsumers(consumers)
                        .build();

                // The registered client is connected and its tools listed. Any exception from here
                // or from building the client is treated as a failed connection.
                mcpServerRegistry.addServer(project, serverDAO, client);
                // Blocks until initialization completes or fails; tools are set and CONNECTED is
                // reached only if both this and listTools succeed.
                client.initialize().block();
                serverDAO.setTools(client.listTools().block().tools().stream()
                        .map(ExtensionMessage.McpToolDao::fromTool).collect(Collectors.toList()));
                serverDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTED);
            } catch (Exception e) {
                // The pid is taken only on failure, by reflection on the stdio transport's
                // process.
                pid = tryGetPid(transport);
                log.info("set pid : {}", pid);
                serverDAO.setPid(pid);

                // Error precedence: the tool check message (first and second joined with no
                // separator), then collected stderr or transport exceptions, then the exception
                // message.
                if (Objects.nonNull(installErrorMessage) && !StringUtils.isEmpty(installErrorMessage.getFirst())) {
                    serverDAO.setError(org.apache.commons.lang3.StringUtils.join(installErrorMessage.getFirst(), installErrorMessage.getSecond()));
                } else if (!error.get().isEmpty()) {
                    serverDAO.setError(error.get().toString());
                } else {
                    serverDAO.setError("Cannot connect or auth on server: " + e.getMessage());
                }
                serverDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
            }

            // For CodeAgent the project's MCP data overrides the connection result: a known id
            // supplies tools, status and error, an unknown id is marked DISCONNECTED with an empty
            // error, and with no data nothing changes.
            if ("CodeAgent".equals(currentAgentId)) {
                JSONObject mcps = McpUrlUtil.getMCP(project);
                if (mcps != null) {
                    Set<String> keys = mcps.keySet();
                    log.info("mcps keys:" + keys);
                    if (keys.contains(serverDAO.getId())) {
                        GetMcpItemResp mcpItemResp = mcps.getObject(serverDAO.getId(), GetMcpItemResp.class);
                        serverDAO.setTools(McpUrlUtil.getMCPToolsByName(serverDAO.getId(), project));
                        ExtensionMessage.McpServerDAO.ConnectionStatus status = McpUrlUtil.getStatus(mcpItemResp.getStatus());
                        serverDAO.setStatus(status);
                        serverDAO.setError(mcpItemResp.getError());
                    } else {
                        serverDAO.setError("");
                        serverDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
                    }
                }
            }

            // pid is -1 here whenever the connection succeeded or no live stdio process was found.
            if (serverDAO.isDisabled()) {
                log.info("killProcessTree pid:{}", pid);
                McpServerRegistryImpl.killProcessTree(pid);
            }

            // Both paths set a status, so the returned DAO always carries one.
            if (serverDAO.getStatus() == null || StringUtils.isEmpty(serverDAO.getStatus().toString())) {
                serverDAO.setError("");
                serverDAO.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED);
            }

            // Second registration with the final DAO; client is null if building it failed and is
            // registered even when disconnected.
            mcpServerRegistry.addServer(project, serverDAO, client);
        }
        return serverDAO;
    }

    /**
     * Maps a tool name to its file in the Node.js or uv executable directory; on Windows Node
     * tools get .cmd and uv tools .exe, elsewhere no suffix, and names in neither list return
     * unchanged. Example on Windows: a name in the Node list becomes <node dir>\name.cmd.
     */
    private String handleCommandLocalPath(String command) {
        String suffix = PlatformUtils.isWindows() ? (ToolEnvInstallUtils.NODE_TOOL_LIST.contains(command) ? ".cmd" : ".exe") : "";
        if (ToolEnvInstallUtils.NODE_TOOL_LIST.contains(command)) {
            return ToolEnvInstallUtils.findExecutableDir(ToolEnvInstallUtils.MCPToolEnvType.NODEJS) + File.separator + command + suffix;
        } else if (ToolEnvInstallUtils.UV_TOOL_LIST.contains(command)) {
            return ToolEnvInstallUtils.findExecutableDir(ToolEnvInstallUtils.MCPToolEnvType.UV) + File.separator + command + suffix;
        } else {
            return command;
        }
    }

    /**
     * Yields the process id only for a stdio transport whose private process field holds a live
     * process; other transports, a dead or null process, and reflection failures (logged) all give
     * -1.
     */
    private long tryGetPid(McpClientTransport transport) {
        if (transport instanceof StdioClientTransport) {
            try {
                Field field = StdioClientTransport.class.getDeclaredField("process");
                field.setAccessible(true);
                Process process = (Process) field.get(transport);
                if (process != null && process.isAlive()) {
                    return process.pid();
                }
            } catch (Exception e) {
                log.error("Failed to reflectively get PID from transport", e);
            }
            return -1;
        }
        return -1;
    }
}
