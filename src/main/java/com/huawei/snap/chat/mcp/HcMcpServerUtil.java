/*
 * Fetches the list of MCP servers from the remote agent service, caches the full response as a
 * JSON file in the project's MCP settings directory, and answers listing and detail queries from
 * that response or from the cache. getXCenterScheduler re-runs the cache-writing fetch
 * (getAllServers) on a fixed delay. The String overload of getServersFromXCenter falls back to the
 * cached file when the remote call does not answer "ok", and queryFromXCenter maps its output to
 * marketplace model objects. getDetailById reads only the cached file, fetching it first if it
 * does not exist yet. buildMcpReqest separately turns a stored server configuration into a local
 * or remote POST request body.
 */
package com.huawei.snap.chat.mcp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.Constants;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.huawei.snap.mcp.marketplace.model.MktQueryRequest;
import com.huawei.snap.mcp.marketplace.model.MktQueryResponse;
import com.huawei.snap.mcp.marketplace.model.MktResponseResult;
import com.huawei.snap.mcp.marketplace.model.MktServerData;
import com.huawei.snap.mcp.marketplace.model.MktServerDetail;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HcMcpServerUtil {
    private static final Logger log = LoggerFactory.getLogger(HcMcpServerUtil.class);

    /**
     * Name of the cache file, appended to the settings directory under the project base path by
     * getPath.
     */
    private static final String MCP_SERVER_FILE_NAME = "mcpServers.json";
    /**
     * Page size and number are sent as strings; the scheduled fetch asks for the first page of up
     * to 500 servers.
     */
    private static final String DEFAULT_PAGESIZE = "500";
    private static final String DEFAULT_PAGENUM = "1";
    /**
     * Counted in minutes by scheduleWithFixedDelay, so 60 means one hour between the end of one
     * run and the start of the next.
     */
    private static final long DEFAULT_DELAY = 60; // 1 hour

    /**
     * get all Servers
     *
     * @param project project
     */
    public static void getXCenterScheduler(Project project) {
        // A single thread means runs never overlap. Each call to this method creates its own
        // executor and its own shutdown hook.
        ScheduledExecutorService scheduler = java.util.concurrent.Executors.newScheduledThreadPool(1);
        // Pass NO parameters
        Runnable mcpsScheduledTask = () -> getAllServers(project);
        // perform the task, then wait for the delay, then perform the task again, ...
        scheduler.scheduleWithFixedDelay(mcpsScheduledTask, 0L, DEFAULT_DELAY, TimeUnit.MINUTES);
        // Add shutdown hook for graceful shutdown
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> {
                    // The hook stops only an executor that is not already shut down.
                    if (!scheduler.isShutdown()) {
                        log.info("Shutting down mcps scheduled task executor...");
                        scheduler.shutdown();
                        try {
                            // Wait up to 60 seconds for running tasks to complete
                            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                                log.warn("mcps scheduled task executor shutdown timeout, force closing...");
                                scheduler.shutdownNow();
                            }
                        } catch (InterruptedException e) {
                            log.error("mcps scheduled task executor shutdown interrupted", e);
                            scheduler.shutdownNow();
                            // Restores the interrupt flag that awaitTermination cleared when it
                            // threw.
                            Thread.currentThread().interrupt();
                        }
                        log.info("mcps scheduled task executor shutdown completed");
                    }
                })
        );
    }

    /**
     * Get registry from scratch by querying servers from XCenter and saving the response
     * to a local file.
     *
     * @param project target workspace
     * @return an object containing the list of servers extracted from XCenter response, or null if the request fails
     */
    public static JSONArray getAllServers(Project project) {
        // Passes no keyword and asks for the file to be saved. This is the only call path that
        // writes the cache file.
        return getServersFromXCenter(project, DEFAULT_PAGESIZE, DEFAULT_PAGENUM, null, true);
    }

    /**
     * Get servers from XCenter.
     *
     * @param project target workspace
     * @param pageSize pagesize
     * @param pageNum page number
     * @param keyWord keyword
     * @param isSaveFile whether save file
     * @return servers list
     */
    public static JSONArray getServersFromXCenter(Project project, String pageSize, String pageNum,
                                                  String keyWord, boolean isSaveFile) {
        JSONObject data;
        JSONArray dataArray;
        try {
            LinkedHashMap<String, List<String>> agentReqParams = getParams(pageSize, pageNum, keyWord);
            Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(TsBotServiceUtil.getAgentMcpsUrl(),
                    getAgentHeader(), agentReqParams);
            // An empty Optional makes get() throw. The catch below turns that into a null return.
            HttpResponse response = httpResponse.get();
            JSONObject responseJson = JSONObject.parseObject(response.getBodyAsString());
            // Success is judged by the body's "message" field, compared case-insensitively with
            // "ok", not by the HTTP status.
            if (Objects.nonNull(responseJson) && "ok".equalsIgnoreCase(responseJson.getString("message"))) {
                data = responseJson.getJSONObject("data");
                dataArray = data.getJSONArray("data");
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    // 检查是否包含名为 "icon" 的 key
                    if (item.containsKey("icon")) {
                        Object value = item.get("icon"); // 获取当前 "icon" key 对应的值
                        // 添加新的 key "iconUrl"，值使用原值
                        item.put("iconUrl", value);
                    }
                }

                if (isSaveFile) {
                    // The whole response, including its outer code and message wrapper, is saved.
                    // That gives the cache the same shape the String overload and getDetailById
                    // parse.
                    checkAndCreateMcpFile(project, responseJson.toJSONString());
                }
                log.info("[getServersFromXCenter] getServersFromXCenter response received: {}", response);
            } else {
                log.error("[getServersFromXCenter] getServersFromXCenter error, response received: {}", response);
                return null;
            }
        } catch (Exception e) {
            log.error("[getServersFromXCenter] getServersFromXCenter error: ", e);
            return null;
        }
        // Only the inner array is returned, without total or code. It is null on any failure.
        return dataArray;
    }

    /**
     * Get servers from XCenter.
     *
     * @param pageSize page size for pagination
     * @param pageNum page number
     * @param keyword keyword
     * @param project project
     * @return servers list
     */
    public static String getServersFromXCenter(String pageSize, String pageNum, String keyword, Project project) {
        JSONObject responseJson;
        try {
            LinkedHashMap<String, List<String>> agentReqParams = getParams(pageSize, pageNum, keyword);
            Optional<HttpResponse> httpResponse = LoginService.getInstance().syncGet(TsBotServiceUtil.getAgentMcpsUrl(),
                    getAgentHeader(), agentReqParams);
            HttpResponse response = httpResponse.get();
            responseJson = JSONObject.parseObject(response.getBodyAsString());
            final JSONArray dataArray;
            JSONObject data = new JSONObject();
            // A null body or a message other than "ok" switches to the cached file. The remote
            // data is then discarded and the cache's own code and message are returned.
            if (Objects.isNull(responseJson) || !"ok".equalsIgnoreCase(responseJson.getString("message"))) {
                JSONObject originalJson = JSONObject.parseObject(FileUtils.readFileToString(getPath(project)));
                data = originalJson.getJSONObject("data");
                dataArray = data.getJSONArray("data");
                responseJson = originalJson;
                // Filters the cache locally, since it holds the unfiltered list. The test is a
                // case-insensitive substring match on name, so keyword "Git" keeps "github-tools"
                // and drops entries with a blank name.
                if (StringUtils.isNotBlank(keyword)) {
                    String lowCaseKeyWord = keyword.toLowerCase(Locale.ROOT);
                    dataArray.removeIf(item -> {
                        String name = ((JSONObject) item).getString("name");
                        return StringUtils.isBlank(name) || !name.toLowerCase(Locale.ROOT).contains(lowCaseKeyWord);
                    });
                }
                log.error("[getServersFromXCenter] getServersFromXCenter response received: {}", response);
            } else {
                // The serialize-and-reparse round trip yields a separate JSONObject whatever type
                // "data" was parsed as.
                data = JSONObject.parseObject(JSON.toJSONString(responseJson.get("data")));
                dataArray = data.getJSONArray("data");
            }
            JSONArray resultArray = new JSONArray();
            for (Object dataObj : dataArray) {
                JSONObject serverData = JSONObject.parseObject(JSON.toJSONString(dataObj));
                if (Objects.nonNull(serverData)) {
                    // Builds a PNG data URI. An icon "AAA" becomes "data:image/png;base64,AAA",
                    // and a null icon joins as empty.
                    serverData.put("iconUrl", StringUtils.join("data:image/png;base64,", serverData.getString("icon")));
                    // Qualifies manifestId with aliasName. For example, aliasName "fs" and
                    // manifestId "read" give "fs.read".
                    serverData.put("manifestId", StringUtils.join(serverData.getString("aliasName"), ".",
                            serverData.getString("manifestId")));
                    resultArray.add(serverData);
                }
            }
            data.put("data", resultArray);
            // Only the inner array is replaced. Code, message and total from the chosen source
            // stay in the returned string, and any exception returns null.
            responseJson.put("data", data);
        } catch (Exception e) {
            log.error("[getServersFromXCenter] getServersFromXCenter error: ", e);
            return null;
        }
        return JSON.toJSONString(responseJson);
    }

    @NotNull
    private static LinkedHashMap<String, List<String>> getParams(String pageSize, String pageNum, String keyWord) {
        // Insertion order is kept, so the query parameters go out as pageSize, pageNum, then
        // keyWord. Each value is a single-element list.
        return new LinkedHashMap<String, List<String>>() {
            {
                put("pageSize", new ArrayList<String>() {
                    {
                        add(pageSize);
                    }
                });
                put("pageNum", new ArrayList<String>() {
                    {
                        add(pageNum);
                    }
                });
                // An empty or null keyword leaves the parameter out entirely rather than sending
                // an empty value.
                if (StringUtils.isNotEmpty(keyWord)) {
                    put("keyWord", new ArrayList<String>() {
                        {
                            add(keyWord);
                        }
                    });
                }
            }
        };
    }

    @NotNull
    private static Map<String, String> getAgentHeader() {
        return new HashMap<String, String>() {
            {
                put("X-Language", I18nUtil.getXLanguage());
                put("Agent-Type", "AgentCenter");
                // A new trace id is generated for every request, because this map is rebuilt on
                // each call.
                put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
            }
        };
    }

    /**
     * Write the registry content to the local file, creating the file if needed.
     *
     * @param project project
     * @param content registry content
     */
    public static void checkAndCreateMcpFile(Project project, String content) {
        try {
            String mcpSettingsPath = getPath(project);
            File file = new File(mcpSettingsPath);
            // An existing file is overwritten with the new content.
            if (file.exists()) {
                FileUtils.writeToFile(content, Paths.get(mcpSettingsPath), StandardCharsets.UTF_8);
            } else {
                Path parent = Paths.get(mcpSettingsPath).getParent();
                if (parent != null) {
                    // Creates the missing parent directories before the file, so the first save
                    // can succeed.
                    FileUtils.createDir(parent);
                }
                FileUtils.createAndSaveFile(content, mcpSettingsPath);
            }
        } catch (Exception e) {
            // Failures are only logged. Callers are not told whether the cache was written.
            log.error("Exception when creating mcpservers file: " + e.getMessage());
        }
    }

    @NotNull
    private static String getPath(Project project) {
        String basePath;
        // Falls back to the JVM working directory when there is no project or its base path is
        // blank.
        if (project != null && !StringUtils.isBlank(project.getBasePath())) {
            basePath = project.getBasePath();
        } else {
            basePath = System.getProperty("user.dir");
        }
        return basePath + Constants.MCP_SETTINGS_DIR + MCP_SERVER_FILE_NAME;
    }

    /**
     * Query server list.
     *
     * @param filterOptions filterOptions
     * @param project project
     * @return Result
     */
    public static Pair<MktResponseResult, List<MktServerData>> queryFromXCenter(MktQueryRequest filterOptions,
                                                                                Project project) {
        try {
            String response = getServersFromXCenter(String.valueOf(filterOptions.getPageSize()),
                    String.valueOf(filterOptions.getPageNum()), filterOptions.getKeyword(), project);
            // A null response string parses to null, so the getCode call throws and the catch
            // returns null.
            MktQueryResponse queryResponse = JSONObject.parseObject(response, MktQueryResponse.class);
            log.info("[MCP Servers] Get servers from XCenter. code={}, message={}",
                    queryResponse.getCode(),
                    queryResponse.getMessage());
            // A non-200 code carries that code and message back with an empty list, not null.
            if (queryResponse.getCode() != 200) {
                return Pair.create(new MktResponseResult(queryResponse.getCode(), queryResponse.getMessage()),
                        Collections.<MktServerData>emptyList());
            }
            log.info("[MCP Marketplace] Get {} servers from XCenter. Total is {}",
                    queryResponse.getData().getData().size(),
                    queryResponse.getData().getTotal());
            log.debug("[MCP Marketplace] Get servers from XCenter. data={}",
                    queryResponse.getData());
            // On success, the result carries only the total. The list is the current page from the
            // response.
            return Pair.create(new MktResponseResult(queryResponse.getData().getTotal()),
                    queryResponse.getData().getData());
        } catch (Exception e) {
            log.error("[MCP Marketplace] Get servers from XCenter failed! ", e);
            return null;
        }
    }

    /**
     * get details by serverId.
     *
     * @param id server id
     * @param project project
     * @return detail
     */
    public static MktServerDetail getDetailById(String id, Project project) {
        // On first use, this can trigger a blocking network fetch through getAllServers. If that
        // fetch fails, the read below finds no file.
        checkMcpSettingsFile(project);
        String serverContent = FileUtils.readFileToString(getPath(project));
        MktQueryResponse queryResponse = JSONObject.parseObject(serverContent, MktQueryResponse.class);
        // An unreadable or empty cache yields null rather than an exception.
        if (Objects.isNull(queryResponse)) {
            return null;
        }
        MktQueryResponse.Data resData = queryResponse.getData();
        for (MktServerData data : resData.getData()) {
            // Server ids are matched case-insensitively against the cached entries.
            if (id.equalsIgnoreCase(data.getId())) {
                MktServerDetail detail = new MktServerDetail();
                detail.setId(data.getId());
                detail.setAliasName(data.getAliasName());
                detail.setManifestId(data.getManifestId());
                detail.setName(data.getName());
                detail.setDescription(data.getDescription());
                detail.setDescriptionEn(data.getDescriptionEn());
                // The cached iconUrl is the raw icon copied during the fetch, so the prefix here
                // yields a data URI.
                detail.setIconUrl(StringUtils.join("data:image/png;base64,", data.getIconUrl()));
                JSONObject serverConfig = JSONObject.parseObject(data.getServerconfig());
                JSONObject rootObj = serverConfig.getJSONObject("mcpServers");
                JSONObject targetConfig = null;
                Iterator<String> iterator = rootObj.keySet().iterator();
                // Only the first key under "mcpServers" is used. Any further server definitions in
                // the same config are ignored.
                if (iterator.hasNext()) {
                    String key = iterator.next();
                    targetConfig = rootObj.getJSONObject(key);
                }
                try {
                    if (targetConfig == null) {
                        // An entry with no server definition is skipped, and the loop goes on to
                        // later entries, which may also match the id.
                        continue;
                    }
                    JSONArray argsArray = targetConfig.getJSONArray("args");
                    List<String> argsList = new ArrayList<>();
                    for (int i = 0; i < argsArray.size(); i++) {
                        argsList.add(argsArray.getString(i));
                    }
                    detail.setArgs(argsList);
                    detail.setCommand(targetConfig.getString("command"));
                    // A missing "args" or "env" throws here. The catch then returns the detail
                    // with only the fields set so far.
                    detail.setEnv(JSON.parseObject(targetConfig.getJSONObject("env").toString(), Map.class));
                    return detail;
                } catch (Exception e) {
                    log.error("[MCP Marketplace] getDetailById init targetConfig error! ", e);
                    return detail;
                }
            }
        }
        // Null means no cached entry matched the id, or only matches without a server definition
        // were found.
        return null;
    }

    private static void checkMcpSettingsFile(Project project) {
        String mcpSettingsPath = getPath(project);
        File file = new File(mcpSettingsPath);
        if (!file.exists()) {
            getAllServers(project);
        }
    }

    /**
     * build MCPRequest.
     *
     * @param mcpServerConfiguration mcpServerConfiguration
     * @return POST MCP REQUEST.
     */
    public static PostMcpReq buildMcpReqest(McpServerConfiguration mcpServerConfiguration) {
        PostMcpReq postMcpReq = new PostMcpReq();
        // The configuration id becomes the server name in the request.
        postMcpReq.setName(mcpServerConfiguration.getId());
        PostMcpReq.Config config = new PostMcpReq.Config();
        // A non-empty command marks a local server. Otherwise the url and headers describe a
        // remote one.
        if (StringUtils.isNotEmpty(mcpServerConfiguration.getCommand())) {
            config.setType("local");
            List<String> args = mcpServerConfiguration.getArgs();
            // The command is inserted at index 0 of the list returned by getArgs, so the request's
            // command list reads command followed by its arguments.
            args.add(0, mcpServerConfiguration.getCommand());
            config.setCommand(args);
            config.setEnvironment(mcpServerConfiguration.getEnv());
        } else { // 远程 MCP
            config.setType("remote");
            config.setUrl(mcpServerConfiguration.getUrl());
            config.setHeaders(mcpServerConfiguration.getHeaders());
        }
        // The request carries an enabled flag, so the stored disabled flag is inverted.
        config.setEnabled(!mcpServerConfiguration.isDisabled());
        config.setTimeout(mcpServerConfiguration.getTimeout());
        postMcpReq.setConfig(config);
        return postMcpReq;
    }
}
