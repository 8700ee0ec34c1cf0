package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.ReplyNum;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.FreeBenefitsService;
import com.huawei.snap.chat.listener.AgentKernelListener;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ModelConfig;
import com.huawei.snap.chat.model.PromptGptDetail;
import com.huawei.snap.chat.model.SkillDirectory;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillProjectService;
import com.huawei.snap.chat.util.AICodeConfig;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.huawei.snap.codebasecore.util.CodeBaseKernelUtil;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.sun.management.OperatingSystemMXBean;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {

    private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);

    Project project;

    private String sessionId = "";

    /**
     * Whether a kernel error has already been reported since the last successful config update.
     */
    public final AtomicBoolean kernelErrorTriggered = new AtomicBoolean(false);

    public void sendRequestToolCallConfirm(JSONObject value) {
        // Untrusted projects send no confirmation; the reply is dropped silently.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            startOutput(value.getString("chatId"));
            String requestID = value.getString("id");
            String sessionId = value.getString("chatId");
            String reply = value.getString("comfirmType");
            // A comfirmType value that is not a ReplyNum name is ignored here, which also keeps
            // ReplyNum.valueOf below from throwing.
            if (!isReplyNumExist(reply)) {
                log.info("does not need to call session permissions");
                return;
            }
            // The constant name received from the chat is translated to the value string the
            // kernel expects.
            reply = ReplyNum.valueOf(reply).getValue();
            Map<String, String> confirmMap = new HashMap<>();
            confirmMap.put("response", reply);
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "insomnia/11.1.0");

            String url = String.format("/session/%s/permissions/%s", sessionId, requestID) + "?directory=" +
                project.getBasePath();
            String response = null;
            try {
                response = OkHttpUtil.post(getKernelServerAddress()
                    + url, header, OkHttpUtil.getRequestBody(confirmMap));
                // Tool-call asks for this session are cleared only after a cancel reply was posted
                // without an IOException.
                if (ReplyNum.cancel.getValue().equals(reply)) {
                    clearToolCallAsk(sessionId);
                }
            } catch (IOException e) {
                log.warn("sendRequestToolCallConfirm error, msg: {}", e.getMessage());
            }
            // A null response after an IOException is logged as an ordinary confirm result.
            if ("Unauthorized".equals(response)) {
                log.error("Authentication failed: {}", response);
            } else {
                log.info("tool call confirm: {}", response);
            }
        });
    }

    /**
     * Polls the health endpoint, retrying up to six times with a one-second pause.
     * Returns True once a response contains the word "healthy", otherwise False.
     *
     * @return True if the healthcheck succeeded, False otherwise.
     */
    public boolean healthCheck() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        int retryCount = 0;
        // retryCount runs 0 through 5, giving at most six attempts and roughly six seconds of
        // sleep when every attempt fails.
        while (retryCount <= 5) {
            try {
                String response = OkHttpUtil.get(getKernelServerAddress() + "/global/health", header, null);
                if (response != null && response.contains("healthy")) {
                    log.error("webserver is healthy.");
                    return true;
                }
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                }
                retryCount++;
                // Both the failed-response and IOException paths pause one second before the next
                // attempt, so a down server is not polled in a tight loop.
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            } catch (IOException e) {
                retryCount++;
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                log.error(e.getMessage());
            }
        }
        return false;
    }

    public void initKernelConfig(String agentId) {
        try {
            log.info("webserver init");
            // Order matters: kernel init runs before the global config PATCH, MCP refresh and log
            // level, and any exception stops the remaining steps.
            CodeBaseKernelUtil.syncInit(project, AICodeConfig.get("environment"));
            updateGlobalConfig(agentId);
            freshMCP();
            AttributesBuilder attributes =
                Attributes.builder().put("core_tools_enabled", "MCP,Skills");
            OtlpService.instance(project).logRecord("config", attributes);
            AgentService.getInstance(project)
                .sendLogLevel(LogLevel.getByName(CodeElfPersistentState.getInstance().logLevel).toString().toUpperCase(Locale.ROOT));
            pluginsInitOverListPreferencesAndDot(project);

            if (VersionUtil.isInternal()) {
                initProjectMemoryConfig(project);
            }
        } catch (Exception e) {
            log.error("initKernelConfig error : {}", e.getMessage(), e);
        }
    }

    private void freshMCP() {
        try {
            // Projects with no loaded MCP servers send an empty list, so the kernel still receives
            // a refresh.
            List<PostMcpReq> postMcpReqs = LoadServersFromConfigurationUseCase.projectReqs.get(project.getBasePath());
            if (postMcpReqs == null) {
                postMcpReqs = new ArrayList<>();
            }
            log.info("reqs size:{}", postMcpReqs.size());
            McpUrlUtil.refreshMCP(postMcpReqs, project);
        } catch (Exception e) {
            log.error("MyChangeApplier refreshMCP:  {}", e.getMessage(), e);
        }
    }

    /**
     * Skill directories carry a fixed order number: system 1, user 2, project 3, team 4. Only
     * system and team name a status file.
     */
    private SkillDirectory buildSystemSkillDirectory() {
        return new SkillDirectory("system",
            SkillApplicationService.getSystemSKillPath().toAbsolutePath().toString(),
            "SystemSkillStatus.txt",
            1
        );
    }

    private SkillDirectory buildUserSkillDirectory() {
        return new SkillDirectory("user",
            SkillApplicationService.getUserSkillPath().toAbsolutePath().toString(),
            StringUtils.EMPTY,
            2
        );
    }

    private SkillDirectory buildProjectSkillDirectory(Project project) {
        return new SkillDirectory("project",
            SkillProjectService.getProjectSkillPath(project).toAbsolutePath().toString(),
            StringUtils.EMPTY,
            3
        );
    }

    private SkillDirectory buildTeamSkillDirectory() {
        return new SkillDirectory("team",
            SkillApplicationService.getEnterpriseSKillPath().toAbsolutePath().toString(),
            "TeamSkillStatus.txt",
            4
        );
    }

    public void updateGlobalConfig(String agentId) {
        // Untrusted projects never push config to the kernel, so kernelErrorTriggered is not reset
        // for them either.
        if (!TrustedProjects.isTrusted(project)) {
            return;
        }
        Map<String, Object> requestBody = new HashMap<>();
        if (StringUtils.isNotBlank(agentId)) {
            // DT-Agent is mapped to the CodeAgent provider entry; a blank agentId sends the PATCH
            // with no provider key.
            buildProviderInfo(requestBody, agentId.equals("DT-Agent") ? "CodeAgent" : agentId);
        }
        Map<String, String> header = new HashMap<>();
        String path = OkHttpUtil.getEncodeProjectPath(project);
        header.put("x-opencode-directory", path);
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            OkHttpUtil.httpByFuncWithReturn(getKernelServerAddress() + "/cag/global/config",
                header, "PATCH", OkHttpUtil.getRequestBody(requestBody), (responseBody, code, message) -> {
                    // Only 2xx counts as success: SUCCESS is the inclusive lower bound and
                    // MULTIPLE_CHOICES the exclusive upper bound, so for example 200 and 204 pass
                    // while 300 and 401 fall to the error branch.
                    if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("send global config to kernel success: code={}, message={}", code, message);
                        // Kernel accepted the config, so a later error may be reported again
                        kernelErrorTriggered.set(false);
                    } else {
                        // The body is read once here and the string is reused for the log and the
                        // parse, since a response body stream can be consumed only once.
                        String responseStr = responseBody.string();
                        log.error("error when send global config to kernel: code={}, message={}, responseBody={}",
                            code, message, responseStr);
                        JSONObject responseObj;
                        try {
                            responseObj = JSONObject.parseObject(responseStr);
                        } catch (JSONException e) {
                            // Body is not JSON: fall back to an empty object
                            responseObj = new JSONObject();
                        }
                        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                        // compareAndSet flips the flag from false to true only for the first
                        // failure after a success, so the passed boolean is true once and false
                        // for repeated failures until a 2xx response resets it.
                        checkAndHandleKernelError(responseObj, project, chatMessageManager,
                            kernelErrorTriggered.compareAndSet(false, true), getSessionId());
                    }
                });
        } catch (IOException e) {
            // Only transport failures reach here and are rethrown unchecked; non-2xx replies are
            // handled inside the callback.
            throw new RuntimeException(e);
        }
    }

    public void updatePluginConfig(List<String> plugins) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("plugin", plugins);
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            OkHttpUtil.httpByFuncWithReturn(getKernelServerAddress() + "/cag/global/global-config-plugin",
                header, "PATCH", OkHttpUtil.getRequestBody(requestBody), (responseBody, code, message) -> {
                    if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
                        log.info("send global-config-plugin to kernel success: code={}, message={}", code, message);
                    } else {
                        log.error("update plugin config error when send global-config-plugin to kernel: code={}, message={}, responseBody={}",
                            code, message, responseBody.string());
                    }
                });
        } catch (IOException e) {
            log.error("update plugin config failed:{}", e.getMessage());
        }
    }

    public JSONObject getGlobalConfig() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("User-Agent", "insomnia/11.1.0");
        header.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        try {
            String response = OkHttpUtil.get(getKernelServerAddress() + "/global/config", header, null);
            // Every failure path returns an empty JSONObject, never null, so callers can read keys
            // without a null check.
            if (response != null) {
                if ("Unauthorized".equals(response)) {
                    log.error("Authentication failed: {}", response);
                    return new JSONObject();
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                // parseObject returns null for an empty body, which is mapped to an empty object
                // as well.
                return jsonObject == null ? new JSONObject() : jsonObject;
            }
            return new JSONObject();
        } catch (Exception e) {
            log.error("get global config failed:{}", e.getMessage());
            return new JSONObject();
        }
    }

    public void buildOmoProviderInfo(String agentId) {
        try {
            PromptGPTsUtil.refreshAgentDetailInfo(project, false, agentId, "", false);
            PromptGptDetail promptGptDetail = PromptGPTsUtil.getAdaptedAgentInfoByTask(agentId);
            if (promptGptDetail == null) {
                log.info("[omo] omo prompt model is null");
                return;
            }
            String modelList = promptGptDetail.getModelInfo().getModelList();

            JSONArray array = JSON.parseArray(modelList);
            String modelName = "";
            // Only the first configured model is used for the generated file; an empty or missing
            // list leaves the name blank and stops here.
            if (array != null && !array.isEmpty()) {
                JSONObject firstElement = array.getJSONObject(0);
                modelName = firstElement.getString("model_name");
            }
            if (StringUtils.isBlank(modelName)) {
                log.error("[omo] omo model is blank");
                return;
            }
            try (InputStream inputStream = CodeAgentKernelService.class.getResourceAsStream("/oh-my-opencode.json")) {
                if (inputStream == null) {
                    log.error("[omo] oh-my-opencode.json not found in resources at: {}", "/oh-my-opencode.json");
                    return;
                }

                // Read the bundled config template
                String content = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

                // Fill in the model name placeholder
                String updatedContent = content.replace("{model_name}", modelName);
                String userHome = System.getProperty("user.home");
                File omoDir = new File(userHome, "/.config/opencode");
                if (!omoDir.exists()) {
                    omoDir.mkdirs();
                }
                Path omoConfigFile = Paths.get(omoDir.getCanonicalPath(), "oh-my-opencode.json");
                // CREATE with TRUNCATE_EXISTING overwrites any earlier file fully, so a shorter
                // new content leaves no trailing bytes.
                Files.write(omoConfigFile, updatedContent.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
                log.info("[omo] omo Config file generated successfully at: {}", omoConfigFile);
            }
        } catch (Exception e) {
            log.error("[omo]Failed to build omo provider info", e);
        }
    }

    public void getPluginList(Boolean hasInstallOmo) {
        JSONObject message = new JSONObject();
        message.put("type", ChatMessagePostType.RETURN_PLUGIN_LIST.getType());
        Map<String, Object> plugin = new HashMap<>();
        plugin.put("id", "omo");
        plugin.put("zh_title", "Oh My OpenCode \u63d2\u4ef6");
        plugin.put("en_title", "Oh My OpenCode Plugin");
        plugin.put("zh_description", "\u5f00\u542f\u540e\u5c06\u81ea\u52a8\u5b89\u88c5\u5e76\u542f\u7528 OMO\uff08Oh My OpenCode\u2014\u591a\u667a\u80fd\u4f53\u534f\u4f5c\u7684\u7f16\u7801\u7cfb\u7edf\uff09\uff0c" +
            "\u539f\u6709 Agent \u80fd\u529b\u5c06\u88ab\u66ff\u6362\u4e3a OMO \u7684\u591a\u667a\u80fd\u4f53\uff1b\u5173\u95ed\u540e\u5c06\u6062\u590d\u539f\u6709 Agent \u80fd\u529b\u5e76\u9690\u85cf OMO \u76f8\u5173\u80fd\u529b\u3002");
        plugin.put("en_description", "Oh My OpenCode Plugin: Enabling OMO installs and activates OMO (Oh My OpenCode, " +
            "multi-agent coding system) and replaces the original Agent capability. " +
            "Disabling it restores the original Agent and hides OMO features.");
        plugin.put("isShow", true);
        // A null argument means the install state is looked up; install and uninstall pass their
        // known outcome instead.
        plugin.put("isInstall", hasInstallOmo == null ? hasInstallOmo() : hasInstallOmo);

        List<Object> pluginList = new ArrayList<>();
        pluginList.add(plugin);

        message.put("value", pluginList);
        ChatMessageManager.getInstance(project).sendChatMessage(JSONObject.toJSONString(message), false, false);
    }

    public void installPlugin() {
        try {
            JSONObject kernelConfig = CodeAgentKernelService.getInstance(project).getGlobalConfig();
            // A missing plugin key is treated as an empty list so the add below works.
            List<String> updatedPlugins = kernelConfig.getObject("plugin", List.class) == null ? new ArrayList<>()
                : kernelConfig.getObject("plugin", List.class);
            String filePath = AgentKernelListener.getOmoIndexFilePath();
            boolean alreadyHasOmo = updatedPlugins.stream()
                .anyMatch(AgentKernelListener::hasInstallOmoFilePath);
            // The plugin path is added only when no existing entry already points at the OMO file
            // and the file exists on disk.
            if (!alreadyHasOmo) {
                File omoFile = new File(filePath);
                if (omoFile.exists()) {
                    updatedPlugins.add(filePath);
                } else {
                    log.error("[omo] omo plugin file not found: {}", filePath);
                }
            }
            CodeAgentKernelService.getInstance(project).buildOmoProviderInfo(PromptGPTsUtil.getFIRST_OMO_AGENT());
            // The plugin list is sent before the web server restarts so the restarted server
            // starts with it.
            updatePluginConfig(updatedPlugins);
            log.info("install plugin file: {}", filePath);
            AgentKernelListener.getInstance().restartWebServer();

            PolicyCenterService.getPolicyBundle();
        } catch (Exception e) {
            log.error("[omo]install failed:{}", e.getMessage());
        } finally {
            // The finally block reports the plugin list as installed even if a step above failed.
            getPluginList(true);
        }
    }

    public void checkCpuMemory() {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                // The tip date is stored as yyyy-MM-dd, so at most one memory or CPU warning day
                // is recorded per calendar day; once set, later checks on the same day return
                // early.
                if (today.equals(CodeElfPersistentState.getInstance().showCpuTips)) {
                    log.debug("Today is already show cpu tips: {}", today);
                    return;
                }

                OperatingSystemMXBean osBean =
                    (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

                double load = osBean.getCpuLoad();
                // getCpuLoad returns a negative value when the load is not available, which is
                // clamped to 0.0 so it never triggers the warning.
                double cpu = load < 0 ? 0.0 : load;

                long totalMemory = osBean.getTotalMemorySize();
                long freeMemory = osBean.getFreeMemorySize();
                // Memory load is the used fraction of physical memory; for example 16 GiB total
                // with 0.5 GiB free gives 15.5 / 16 = 0.97, above the 0.95 threshold. A zero total
                // yields 0.0 instead of dividing by zero.
                double mem = totalMemory == 0 ? 0.0 : (double) (totalMemory - freeMemory) / totalMemory;
                log.info("check cpu is:{}, memory is:{}", cpu, mem);

                if (mem > 0.95) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.MEMORY_RATE_WARNING.getType());
                    ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(chatMessage), false, false);
                    // Recording today here also suppresses the CPU check on later calls today,
                    // while the CPU block below can still fire in this same call.
                    CodeElfPersistentState.getInstance().showCpuTips = today;
                }

                if (cpu > 0.95) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.CPU_RATE_WARNING.getType());
                    ChatMessageManager.getInstance(project).sendChatMessage(
                        JSON.toJSONString(chatMessage), false, false);
                    CodeElfPersistentState.getInstance().showCpuTips = today;
                }
            } catch (Exception e) {
                log.error("check cpu memory error", e);
            }
        });

    }

    public void uninstallPlugin() {
        try {
            JSONObject kernelConfig = CodeAgentKernelService.getInstance(project).getGlobalConfig();
            List<String> currentPlugins = kernelConfig.getObject("plugin", List.class) == null ? new ArrayList<>()
                : kernelConfig.getObject("plugin", List.class);
            // Every entry pointing at the OMO file is removed; other plugins are kept in their
            // order.
            List<String> updatedPlugins = currentPlugins.stream().filter(p -> !AgentKernelListener.hasInstallOmoFilePath(p)).collect(Collectors.toList());
            CodeAgentKernelService.getInstance(project).buildOmoProviderInfo(PromptGPTsUtil.getFIRST_OMO_AGENT());
            updatePluginConfig(updatedPlugins);
            log.info("uninstall plugin");
            AgentKernelListener.getInstance().restartWebServer();

            PolicyCenterService.getPolicyBundle();
        } catch (Exception e) {
            log.error("[omo]uninstall failed:{}", e.getMessage());
        } finally {
            // The list is reported as not installed even if uninstall failed.
            getPluginList(false);
        }
    }

    private void buildProviderInfo(Map<String, Object> requestBody, String agentId) {
        PromptGptDetail promptGptDetail = PromptGPTsUtil.getAdaptedAgentInfoByTask(agentId);
        if (promptGptDetail != null && promptGptDetail.getModelInfo() != null) {
            String jsonStr = promptGptDetail.getModelInfo().getModelList();
            List<ModelConfig> modelConfigs = JSONObject.parseArray(jsonStr, ModelConfig.class);
            // A missing model list yields an empty list so gateway models can still be offered.
            if (modelConfigs == null) {
                modelConfigs = new ArrayList<>();
            }
            // Also offer the models configured at the gateway
            addGatewayConfigModels(modelConfigs);
            // The provider key is set only when the agent has model info; otherwise the request
            // carries no provider.
            Map<String, Object> provider = getStringObjectMap(modelConfigs);
            requestBody.put("provider", provider);
        }
    }

    private void addGatewayConfigModels(List<ModelConfig> modelConfigs) {
        try {
            String configStr = FreeBenefitsService.getInstance().getGatewayConfigModels(project, false);
            if (StringUtils.isBlank(configStr)) {
                return;
            }
            
            JSONObject result = JSONObject.parseObject(configStr);
            JSONArray models = result.getJSONArray("models");
            if (models == null) {
                return;
            }
            
            // Gateway models whose name is already used as an alias are skipped
            Set<String> existingAliases = modelConfigs.stream()
                .map(ModelConfig::getModelAlias)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
            
            // A gateway model is added only when it has a model_name not already used as an alias;
            // the alias set is built before the loop, so two gateway entries with the same name
            // are both added.
            for (int i = 0; i < models.size(); i++) {
                JSONObject modelJson = models.getJSONObject(i);
                String modelName = modelJson.getString("model_name");
                if (modelName != null && !existingAliases.contains(modelName)) {
                    ModelConfig modelConfig = new ModelConfig();
                    modelConfig.setModelAlias(modelName);
                    modelConfig.setModelName(modelName);
                    ModelConfig.ModelParameter modelParameter = new ModelConfig.ModelParameter();
                    modelParameter.setModelId(modelJson.getString("model_id"));
                    modelParameter.setContextWindow(modelJson.getInteger("context_window"));
                    modelParameter.setMaxTokens(modelJson.getInteger("max_tokens"));
                    modelConfig.setModelParameters(modelParameter);
                    modelConfigs.add(modelConfig);
                }
            }
        } catch (Exception e) {
            log.error("addGatewayConfigModels failed: {}", e.getMessage());
        }
    }

}
