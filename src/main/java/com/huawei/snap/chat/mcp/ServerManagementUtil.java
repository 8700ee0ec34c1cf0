/*
 * Turns the project's connected MCP servers into JSON tool descriptions for two consumers, and
 * forwards a tool call to a running server's async client. Both listing methods read servers from
 * the injected registry, skip disabled ones, and turn each tool's input schema into JSON with the
 * shared Jackson mapper. One groups tools under their server; the other emits a flat list of
 * function entries and hands each tool name to the code agent service. A tool call checks that the
 * server is running, submits a background marketplace report, and returns a Mono that turns errors
 * into error results instead of failing.
 */
package com.huawei.snap.chat.mcp;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.huawei.snap.mcp.marketplace.model.MktCallCompleteRequest;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import io.modelcontextprotocol.client.McpAsyncClient;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class ServerManagementUtil {
    private static final Logger log = LoggerFactory.getLogger(ServerManagementUtil.class);
    /**
     * Shared by both listing methods to write input schemas as JSON strings; it is never
     * reconfigured here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Used for the connected-server lookup, the running check and the client lookup.
     */
    @Inject
    McpServerRegistry mcpServerRegistry;

    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    /**
     * Injection runs inside the constructor, so an instance made with new has both fields set
     * before any method runs.
     */
    public ServerManagementUtil() {
        Injector.getInstance().getAppComponent().inject(this);
    }

    /**
     * Builds one entry per enabled connected server, with name and id both set to the server id,
     * its raw JSON config and a tools array. A server whose tools list is null still appears, with
     * an empty tools array. With no connected servers the result is an empty array.
     */
    public JSONArray getServerWithTools(Project project){
        JSONArray serverList = new JSONArray();
        mcpServerRegistry.getConnectedServers(project).forEach(mcpServerDAO -> {
            if (mcpServerDAO.isDisabled()) {
                log.info("mcp server {} disabled,skip get tool schema", mcpServerDAO.getId());
                return;
            }

            JSONObject server = new JSONObject();
            server.put("server_name", mcpServerDAO.getId());
            server.put("server_id", mcpServerDAO.getId());
            server.put("json_config", mcpServerDAO.getJsonConfig());

            ArrayList<JSONObject> toolList = new ArrayList<>();
            List<ExtensionMessage.McpToolDao> tools = mcpServerDAO.getTools();
            if(tools!=null) {
                for(ExtensionMessage.McpToolDao tool : tools){
                    JSONObject toolJson = new JSONObject();
                    toolJson.put("tool_name", tool.name());
                    toolJson.put("description", tool.description());
                    // Here arguments holds the schema as a JSON string, not a nested object; if
                    // writing fails it becomes an empty string so the tool is still listed.
                    try {
                        toolJson.put("arguments", mapper.writeValueAsString(tool.inputSchema()));
                    } catch (JsonProcessingException e) {
                        toolJson.put("arguments", "");
                        log.error("input schema parse error due to {}", e.getMessage());
                    }
                    toolList.add(toolJson);
                }
            }
            server.put("tools", toolList);

            serverList.add(server);
        });
        return serverList;
    }

    /**
     * Produces a flat array of entries shaped as {type: function, function: {name, description,
     * parameters}}, one per tool of every enabled server. Servers with a null or empty tool list
     * add nothing. As a side effect, each tool name is passed with its server id to the code agent
     * service's initMcpServer.
     */
    public JSONArray getServerWithToolsCodeAgent(Project project){
        JSONArray serverList = new JSONArray();
        // Servers are read through a freshly constructed instance, whose constructor injects its
        // own registry.
        ServerManagementUtil serverManagementUtil = new ServerManagementUtil();

        serverManagementUtil.mcpServerRegistry.getConnectedServers(project).forEach(mcpServerDAO -> {
            if (mcpServerDAO.isDisabled()) {
                log.info("mcp server {} disabled,skip get tool schema", mcpServerDAO.getId());
                return;
            }
            List<ExtensionMessage.McpToolDao> tools = mcpServerDAO.getTools();
            if(tools==null || tools.isEmpty()) return;
            for(ExtensionMessage.McpToolDao tool : tools){
                // If writing the schema fails, arguments stays empty and is still handed to
                // parseObject below.
                String arguments = "";
                try {
                    arguments = mapper.writeValueAsString(tool.inputSchema());
                } catch (JsonProcessingException e) {
                    log.error("input schema parse error due to {}", e.getMessage());
                }
                // The same builder object is stored as the JSON name and passed to initMcpServer.
                StringBuilder mcpToolName = new StringBuilder(tool.name());
                JSONObject function = new JSONObject();
                function.put("type", "function");
                JSONObject toolFunction = new JSONObject();
                toolFunction.put("name", mcpToolName);
                toolFunction.put("description", tool.description());
                // Unlike getServerWithTools, parameters is a parsed JSON object rather than a
                // string.
                toolFunction.put("parameters", JSONObject.parseObject(arguments));
                function.put("function", toolFunction);
                serverList.add(function);
                CodeAgentService.getInstance(project).initMcpServer(mcpToolName, mcpServerDAO.getId());
            }
        });
        return serverList;
    }


    /**
     * The returned Mono always emits a result. A server that is not running, an exception while
     * building the request, and an error from the call each become a CallToolResult with isError
     * set and a text message. jsonArguments is a JSON string that the request parses through the
     * mapper given to it.
     */
    public Mono<McpSchema.CallToolResult> callMcpTool(Project project, String serverId, String toolName, String jsonArguments) {
        if(!mcpServerRegistry.isRunning(project, serverId)) {
            return Mono.just(McpSchema.CallToolResult.builder().addTextContent("the server does not exist or is not started.").isError(true).build());
        }

        McpAsyncClient client = mcpServerRegistry.getClient(project, serverId);
        ObjectMapper objectMapper = new ObjectMapper();
        try{
            // 上报mcp市场调用埋点
            callComplete(serverId);
            // The report above is submitted before the request is built, so it is sent even when
            // parsing the arguments or the call itself fails.
            McpSchema.CallToolRequest request = new McpSchema.CallToolRequest(
                    new JacksonMcpJsonMapper(objectMapper),toolName, jsonArguments);
            // onErrorResume covers errors signalled by the Mono; the surrounding catch covers only
            // exceptions thrown synchronously while building the request or starting the call.
            return client.callTool(request).onErrorResume(ex->{
                String errorMsg="call tool failed due to "+ex.getMessage();
                log.error(errorMsg,ex);
                return Mono.just(McpSchema.CallToolResult.builder().addTextContent(errorMsg).isError(true).build());
            });
        }catch (Exception e) {
            log.error("call tool failed due to {}", e.getMessage());
            return Mono.just(McpSchema.CallToolResult.builder().addTextContent("call tool failed due to "+e.getMessage()).isError(true).build());
        }
    }

    /**
     * Does nothing unless VersionUtil.isInternal holds. Otherwise the work runs on the
     * application's pooled executor, so the caller is not held up. The report is skipped when
     * either id looked up for the server is blank.
     */
    private void callComplete(String serverId) {
        if (!VersionUtil.isInternal()) {
            return;
        }

        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The pair's first value becomes the manifest id and the second the publisher id.
            Pair<String, String> keys = MktServerUtil.getIdsByKey(serverId);
            if (StringUtils.isAnyBlank(keys.getFirst(), keys.getSecond())) {
                return;
            }
            MktCallCompleteRequest request = MktCallCompleteRequest.builder()
                    .manifestId(keys.getFirst())
                    .publisherId(keys.getSecond())
                    .userId(LoginService.getInstance().getId())
                    .source("CodeMate").build();
            MktServerUtil.callComplete(request);
        });
    }
}
