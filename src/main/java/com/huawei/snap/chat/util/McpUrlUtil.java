/*
 * Connects the IDE's MCP server settings with the local code-agent kernel over HTTP. The kernel
 * calls read the server list, read one server's tools, connect, disconnect and refresh the
 * configuration. Each sends the encoded project path in the x-opencode-directory header so the
 * kernel can tell which project is meant. Configuration helpers turn marketplace details into
 * McpServerConfiguration and that into the PostMcpReq payload the refresh call posts. Kernel call
 * errors are logged and turned into null, an empty list or a plain return. The DAO helpers merge
 * stored configurations with the registry's live servers for display.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.huawei.snap.mcp.marketplace.model.MktServerConfig;
import com.huawei.snap.mcp.marketplace.model.MktServerDetail;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.project.Project;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McpUrlUtil {
    private static final Logger log = LoggerFactory.getLogger(McpUrlUtil.class);
    /**
     * One shared Jackson mapper, used to turn tool JSON from the kernel into McpSchema.Tool
     * objects.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Body text that getMCP, connectMCP and disconnectMCP compare the kernel reply against to
     * detect failed authentication; getMcpResponse checks the 401 status code instead.
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    /**
     * 获取当前配置信息 - kernel
     */
    public static JSONObject getMCP(Project myProject) {
        // Returns the GET /mcp reply parsed as a JSON object. The result is null when the body is
        // exactly Unauthorized or when the request or parsing throws.
        try {
            Map<String, String> headers = new HashMap<>();
            String path = OkHttpUtil.getEncodeProjectPath(myProject);
            headers.put("x-opencode-directory", path);
            log.info("getMCP x-opencode-directory:" + path);
            String response = OkHttpUtil.get(CodeAgentKernelService.getKernelServerAddress() + "/mcp", headers, null);
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return null;
            }
            log.info("getMCP response: " + response);
            return JSON.parseObject(response);
        } catch (Exception e) {
            log.error("getMCP error : ", e);
        }
        return null;
    }

    /**
     * 根据mcp名称获取mcp的相关信息包括工具list - kernel
     *
     * @param mcpName 名称
     * @return 配置的mcp信息和工具信息
     */
    public static JSONObject getMCPInfo(String mcpName, Project myProject) {
        // mcpName is concatenated into the path as given. There is no Unauthorized check here, and
        // any exception yields null.
        try {
            Map<String, String> headers = new HashMap<>();
            String path = OkHttpUtil.getEncodeProjectPath(myProject);
            headers.put("x-opencode-directory", path);
            log.info("getMCP x-opencode-directory:" + path);
            String response = OkHttpUtil.get(CodeAgentKernelService.getKernelServerAddress() + "/cag/mcp/" + mcpName,
                headers,
                null);
            log.info("getMCPInfo response: " + response);
            return JSON.parseObject(response);
        } catch (Exception e) {
            log.error("getMCPInfo error : ", e);
        }
        return null;
    }

    /**
     * Each entry of the tools array is turned into JSON text, read by Jackson as McpSchema.Tool
     * and wrapped as a tool DAO. A null info or absent tools gives an empty list. Any failure
     * drops the tools already converted and returns a new empty list.
     */
    public static List<ExtensionMessage.McpToolDao> getMCPToolsByName(String mcpName, Project myProject) {
        JSONObject mcpInfo = getMCPInfo(mcpName, myProject);
        List<ExtensionMessage.McpToolDao> tools = new ArrayList<>();
        try {
            if (mcpInfo != null && mcpInfo.get("tools") != null) {
                JSONArray toolsArray = (JSONArray) mcpInfo.get("tools");
                for (int i = 0; i < toolsArray.size(); i++) {
                    JSONObject toolJson = toolsArray.getJSONObject(i);
                    McpSchema.Tool tool = OBJECT_MAPPER.readValue(toolJson.toJSONString(), McpSchema.Tool.class);
                    tools.add(ExtensionMessage.McpToolDao.fromTool(tool));
                }
            }
            return tools;
        } catch (Exception e) {
            log.error("getMCPToolsByName error: {}", e);
            return new ArrayList<>();
        }
    }

    /**
     * 将name指定的MCP连接到服务器 - kernel
     *
     * @param mcpName 名称
     * @param myProject 项目工程
     */
    public static void connectMCP(String mcpName, Project myProject) {
        // Posts an empty JSON object to the server's connect endpoint. The outcome is only logged,
        // so callers learn nothing about success or failure.
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(myProject));

            String response = OkHttpUtil.post(CodeAgentKernelService.getKernelServerAddress() + "/cag/mcp/" + mcpName + "/connect", headers, OkHttpUtil.getRequestBody(new HashMap<>()));
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return;
            }
            log.info("connectMCP response: {}", response);
        } catch (Exception e) {
            log.error("connectMCP error : ", e);
        }
    }

    /**
     * 将name指定的MCP断开 - kernel
     *
     * @param mcpName 名称
     * @param myProject 项目工程
     */
    public static void disconnectMCP(String mcpName, Project myProject) {
        // Same shape as connectMCP but against the disconnect endpoint, with the same empty body
        // and logged-only outcome.
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("x-opencode-directory", OkHttpUtil.getEncodeProjectPath(myProject));

            String response = OkHttpUtil.post(CodeAgentKernelService.getKernelServerAddress() + "/cag/mcp/" + mcpName + "/disconnect", headers, OkHttpUtil.getRequestBody(new HashMap<>()));
            if (UNAUTHORIZED.equals(response)) {
                log.error("Authentication failed: {}", response);
                return;
            }
            log.info("disconnectMCP response: {}", response);
        } catch (Exception e) {
            log.error("disconnectMCP error : ", e);
        }
    }

    /**
     * 加载 MCP配置，刷新codeagentKernel的mcp
     *
     * @param project 项目工程
     */
    public static void refreshMCPToKernel(Project project) {
        // Takes the requests cached under this project's base path in
        // LoadServersFromConfigurationUseCase.projectReqs. With no entry, an empty list is still
        // posted.
        try {
            List<PostMcpReq> postMcpReqs = LoadServersFromConfigurationUseCase.projectReqs.get(project.getBasePath());
            if (postMcpReqs == null) {
                postMcpReqs = new ArrayList<>();
            }
            log.info("reqs size:{}", postMcpReqs.size());
            refreshMCP(postMcpReqs, project);
        } catch (Exception e) {
            log.error("MyChangeApplier refreshMCP:  {}", e.getMessage(), e);
        }
    }

    /**
     * 加载 MCP配置 - kernel
     *
     * @param postMcpReqs MCP配置请求列表
     * @param myProject 项目工程
     */
    public static void refreshMCP(List<PostMcpReq> postMcpReqs, Project myProject) {
        // The whole list is serialised as the request body. The callback passed to
        // postByFuncWithReturn only logs the status code and message, and the response body is
        // ignored. A null list throws at the size log and is caught below.
        try {
            Map<String, String> headers = new HashMap<>();
            log.info("refreshMCP, reqs size:{}", postMcpReqs.size());
            // 添加项目path
            String path = OkHttpUtil.getEncodeProjectPath(myProject);
            headers.put("x-opencode-directory", path);
            log.info("refreshMCP x-opencode-directory:{}", path);
            RequestBody requestBody = OkHttpUtil.getRequestBody(postMcpReqs);
            OkHttpUtil.postByFuncWithReturn(CodeAgentKernelService.getKernelServerAddress() + "/cag/mcp/refresh",
                headers,
                requestBody,
                (responseBody, code, message) -> {
                    log.info("refreshMCP response: code = {}, message = {}", code, message);
                });
        } catch (Exception e) {
            log.error("refreshMCP error : {}", e.getMessage(), e);
        }
    }

    /**
     * 构建 PostMcpReq
     *
     * @param mcpServerConfiguration McpServerConfiguration
     * @return PostMcpReq
     */
    public static PostMcpReq buildPostMcpReq(McpServerConfiguration mcpServerConfiguration) {
        // The configuration id becomes the request name. A non-empty command marks a local server,
        // and the command is inserted at index 0 of the args list, so command npx with args [-y,
        // pkg] gives [npx, -y, pkg]. Otherwise the server is sent as remote with its url and
        // headers. enabled is the inverse of the disabled flag.
        PostMcpReq postMcpReq = new PostMcpReq();
        postMcpReq.setName(mcpServerConfiguration.getId());
        PostMcpReq.Config config = new PostMcpReq.Config();
        if (StringUtils.isNotEmpty(mcpServerConfiguration.getCommand())) {
            config.setType("local");
            List<String> args = mcpServerConfiguration.getArgs();
            args.add(0, mcpServerConfiguration.getCommand());
            config.setCommand(args);
            config.setEnvironment(mcpServerConfiguration.getEnv());
        } else {
            config.setType("remote");
            config.setUrl(mcpServerConfiguration.getUrl());
            config.setHeaders(mcpServerConfiguration.getHeaders());
        }
        config.setEnabled(!mcpServerConfiguration.isDisabled());
        config.setTimeout(mcpServerConfiguration.getTimeout());
        postMcpReq.setConfig(config);
        return postMcpReq;
    }

    /**
     * 从MktServerDetail中获取分析后的McpServerConfiguration
     *
     * @param detail 从社区获取到的MktServerDetail
     * @return 有可能返回null
     */
    public static McpServerConfiguration getConfig(MktServerDetail detail) {
        // The id joins the manifest and publisher ids through MktServerUtil.getServerKey, while
        // the inner server entries below are looked up by manifest id alone.
        McpServerConfiguration serverConfiguration = new McpServerConfiguration();
        serverConfiguration.setId(MktServerUtil.getServerKey(detail.getManifestId(), detail.getPublisherId()));
        serverConfiguration.setName(detail.getName());
        serverConfiguration.setIconUrl(detail.getIconUrl());
        serverConfiguration.setDescription(detail.getDescription());
        // 判断是local还是remote
        MktServerConfig detailConfig = detail.getConfig();
        // Local launch configs are tried in the order npx, uvx, docker, and the first non-null one
        // is used. Remote is considered only when all three are absent.
        MktServerConfig.Local local = detailConfig.getNpx();
        if (local == null) {
            local = detailConfig.getUvx();
        }
        if (local == null) {
            local = detailConfig.getDocker();
        }
        // local直接返回
        if (local != null) {
            // The local entry supplies command, args, env and timeout; url and transport type stay
            // unset.
            MktServerConfig.LocalServerConfig config = local.getConfig().getMcpServers().get(detail.getManifestId());
            serverConfiguration.setCommand(config.getCommand());
            serverConfiguration.setArgs(config.getArgs());
            serverConfiguration.setEnv(config.getEnv());
            serverConfiguration.setTimeout(config.getTimeout());
            return serverConfiguration;
        }
        // remote
        MktServerConfig.Remote remote = detailConfig.getRemote();
        if (remote == null) {
            // Neither a local nor a remote config leaves nothing to run, so no configuration is
            // produced.
            return null;
        }
        MktServerConfig.RemoteServerConfig config = remote.getConfig().getMcpServers().get(detail.getManifestId());
        serverConfiguration.setUrl(config.getUrl());
        // The transport type is parsed from the entry's type string. Command stays unset, which
        // makes buildPostMcpReq send this server as remote.
        serverConfiguration.setTransportType(McpServerConfiguration.TransportType.fromValue(config.getType()));
        serverConfiguration.setTimeout(config.getTimeout());
        return serverConfiguration;
    }

    /**
     * 将 kernel 中的 status 转换为 CONNECTED 或者 DISCONNECTED.
     *
     * @param agentKernelStatus kernel 中的 status字段.
     */
    public static ExtensionMessage.McpServerDAO.ConnectionStatus getStatus(String agentKernelStatus) {
        // Only connected maps to CONNECTED. Every other value, including failed, needs_auth,
        // disabled and unknown strings, maps to DISCONNECTED. A null argument throws
        // NullPointerException from the string switch.
        switch (agentKernelStatus) {
            case "needs_auth":
            case "disabled": // 禁用则disconnected
            case "needs_client_registration":
                return ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED;
            case "connected":
                return ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTED;
            case "failed":
            default:
                return ExtensionMessage.McpServerDAO.ConnectionStatus.DISCONNECTED;
        }
    }

    /**
     * Sends the same GET /mcp as getMCP but returns the raw OkHttp Response. Status 401 or any
     * exception gives null, and a returned response must be closed by the caller.
     */
    public static Response getMcpResponse(Project myProject) {
        try {
            Map<String, String> headers = new HashMap<>();
            String path = OkHttpUtil.getEncodeProjectPath(myProject);
            headers.put("x-opencode-directory", path);
            log.info("getMCP x-opencode-directory:" + path);
            Response response = OkHttpUtil.getWithResponse(CodeAgentKernelService.getKernelServerAddress() + "/mcp",
                    headers, null);
            if (response.code() == 401) {
                log.error("Authentication failed: {}", response);
                return null;
            }
            return response;
        } catch (Exception e) {
            log.error("getMCP error : ", e);
            return null;
        }
    }

    /**
     * Loads the registry's servers for the project and the stored configurations, then merges them
     * with creatMcpServer. Exceptions from either source propagate to the caller.
     */
    public static List<ExtensionMessage.McpServerDAO> getMcpServerDAOs(
            Project project, McpServerRegistry mcpServerRegistry,
            McpConfigurationRepository mcpConfigurationRepository
    ) throws Exception {
        List<ExtensionMessage.McpServerDAO> registryServers = mcpServerRegistry.getServers(project);
        List<McpServerConfiguration> mcpServerConfigurations =
                mcpConfigurationRepository.getMcpConfiguration().getMcpServerConfigurations();
        return creatMcpServer(mcpServerConfigurations, registryServers);
    }

    /**
     * Produces one DAO per stored configuration, in configuration order. It uses the registry
     * entry with the same id if one exists, otherwise a DAO built from the configuration with
     * status CONNECTING. Registry servers that match no configuration are left out. For example,
     * configs [a, b] with registry [b] give [a as CONNECTING, registry b].
     */
    public static List<ExtensionMessage.McpServerDAO> creatMcpServer(
            List<McpServerConfiguration> mcpServerConfigurations,
            List<ExtensionMessage.McpServerDAO> registryServers) {
        List<ExtensionMessage.McpServerDAO> mcpServers = new ArrayList<>();
        // A mutable flag the lambda can change, since captured locals must be effectively final;
        // it is reset at the start of each configuration.
        AtomicBoolean isCheck = new AtomicBoolean(false);
        mcpServerConfigurations
                .forEach(
                        item -> {
                            isCheck.set(false);
                            for (int i = 0; i < registryServers.size(); i++) {
                                // The first registry entry with a matching id wins, and later
                                // duplicates are ignored. Configuration ids must be non-null for
                                // equals.
                                if (item.getId().equals(registryServers.get(i).getId())) {
                                    isCheck.set(true);
                                    mcpServers.add(registryServers.get(i));
                                    break;
                                }
                            }
                            if (!isCheck.get()) {
                                ExtensionMessage.McpServerDAO dao = McpServerConfiguration.toDao(item);
                                dao.setStatus(ExtensionMessage.McpServerDAO.ConnectionStatus.CONNECTING);
                                mcpServers.add(dao);
                            }
                        });
        return mcpServers;
    }
}
