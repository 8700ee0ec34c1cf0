/*
 * Handles a webview request to install a marketplace MCP server and answers with an
 * MKT_RETURN_SERVER_INSTALL_INFO message whose value is an ExtensionValue as JSON. handle()
 * fetches the server detail and picks a path with VersionUtil.isHc(). addServers() builds the
 * configuration from the detail's own fields, while the other path gets it from
 * McpUrlUtil.getConfig(), writes it via writeIntoSettings(), checks the node, uv or docker tool it
 * needs and reports a successful install. Both write paths add to the shared configuration
 * repository inside a write command and, for a code agent, resend the full server list.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.intellij.openapi.fileEditor.FileEditorManager;
import java.util.Objects;
import java.util.Arrays;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.CommandLineUtils;
import com.huawei.codeelf.common.util.ToolEnvInstallUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.HcMcpServerUtil;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.service.McpApplicationService;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.service.OtlpService;
import com.huawei.snap.chat.util.McpUrlUtil;
import com.huawei.snap.chat.util.Threads;
import com.huawei.snap.chat.util.bean.PostMcpReq;
import com.huawei.snap.mcp.marketplace.model.MktDetailRequest;
import com.huawei.snap.mcp.marketplace.model.MktDownloadCompleteRequest;
import com.huawei.snap.mcp.marketplace.model.MktServerConfig;
import com.huawei.snap.mcp.marketplace.model.MktServerDetail;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InstallServerUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(InstallServerUseCase.class);

    /**
     * Set by the injector after construction, so it is null inside the constructor and usable only
     * once handle() is called.
     */
    @Inject
    McpConfigurationRepository configurationRepository;

    @Inject
    public InstallServerUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, @NotNull Project project) throws Exception {
        // The reply is built outside the try so that a failure still returns a message, carrying
        // whatever fields were set before the exception.
        ExtensionMessage reply = new ExtensionMessage();
        reply.setType(ExtensionMessage.MessageType.MKT_RETURN_SERVER_INSTALL_INFO);
        ExtensionValue replyValue = new ExtensionValue();
        try {
            // Serializing the untyped value to JSON and parsing it back is how it is turned into a
            // McpServer.
            GetServersByConditionUseCase.McpServer mcpServer = JSON.parseObject(JSON.toJSONString(message.getValue()), GetServersByConditionUseCase.McpServer.class);
            // The id is set first, so even a failed install tells the webview which server the
            // answer belongs to.
            replyValue.setId(MktServerUtil.getServerKey(mcpServer.getManifestId(), mcpServer.getPublisherId()));
            // This request is used only by the lookup in the non-isHc() branch below.
            MktDetailRequest request = MktDetailRequest.builder().version(mcpServer.getVersion()).publisherId(mcpServer.getPublisherId()).build();
            MktServerDetail detail;
            // In the isHc() branch, status comes straight from addServers(), and toolType,
            // errorMessage and errorLink are left unset.
            if (VersionUtil.isHc()) {
                detail = HcMcpServerUtil.getDetailById(mcpServer.getId(), project);
                McpApplicationService.getInstance().updateServerDetailCache(detail);
                replyValue.setStatus(addServers(project, detail));
            } else {
                detail = MktServerUtil.getDetail(mcpServer.getManifestId(), request);
            }
            // Reached only for the non-isHc() path. A null detail leaves status unset, so the
            // reply carries just the id.
            if (detail != null && !VersionUtil.isHc()) {
                McpApplicationService.getInstance().updateServerDetailCache(detail);
                boolean addSuccess = addServerToSettings(project, detail);
                // The dependency check runs whether or not the add worked, so the webview can
                // point out a missing node, uv or docker tool either way.
                Pair<String, Pair<String, String>> dependMessage = getDependMessage(detail.getConfig());
                replyValue.setStatus(addSuccess);
                replyValue.setToolType(dependMessage.getFirst());
                replyValue.setErrorMessage(dependMessage.getSecond().getFirst());
                replyValue.setErrorLink(dependMessage.getSecond().getSecond());
                // Reporting happens only after a successful add. The marketplace call runs first,
                // then a telemetry record whose status attribute is always true at this point.
                if (addSuccess) {
                    // 安装完成调用接口上报
                    downloadComplete(detail);
                    AttributesBuilder attributes = Attributes.builder()
                        .put("extension_name", mcpServer.getName())
                        .put("extension_version", mcpServer.getVersion())
                        .put("extension_source", mcpServer.getPublisher())
                        .put("extension_type", "MCP")
                        .put("status", addSuccess);
                    OtlpService.instance(project).logRecord("extension_install", attributes);
                }
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and nothing is rethrown, so the
            // caller still gets a reply.
            log.error(e.getMessage());
        }
        reply.setValue(JSON.toJSONString(replyValue));
        return reply;
    }

    /**
     * Submits the report to the application executor so the network request does not hold up
     * handle(). The request carries the detail id, the logged-in user id and a fixed source name.
     */
    private void downloadComplete(MktServerDetail detail) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            MktDownloadCompleteRequest requestBody = MktDownloadCompleteRequest.builder().mcpId(detail.getId())
                .userId(LoginService.getInstance().getId()).source("CodeMate").build();
            MktServerUtil.downloadComplete(requestBody);
        });
    }

    /**
     * Returns false without touching the config file when McpUrlUtil.getConfig() yields nothing
     * for this detail.
     */
    private boolean addServerToSettings(@NotNull Project project, MktServerDetail detail) {
        McpServerConfiguration serverConfiguration = McpUrlUtil.getConfig(detail);
        // 没有配置则直接返回false
        if (serverConfiguration == null) {
            return false;
        }
        return writeIntoSettings(project, serverConfiguration);
    }

    /**
     * Example: aliasName "fs" and manifestId "files" give the id "fs.files". StringUtils.join
     * treats a null part as empty, so a null alias gives ".files".
     */
    private boolean addServers(@NotNull Project project, MktServerDetail detail) {
        McpServerConfiguration config = new McpServerConfiguration();
        config.setId(StringUtils.join(detail.getAliasName(), ".", detail.getManifestId()));
        config.setArgs(detail.getArgs());
        config.setCommand(detail.getCommand());
        config.setIconUrl(detail.getIconUrl());
        config.setDescription(detail.getDescription());
        config.setEnv(detail.getEnv());
        config.setAliasName(detail.getAliasName());
        config.setDescriptionEn(detail.getDescriptionEn());
        // Adds the server, then commits all documents and saves each open editor's cached
        // document, so pending in-memory edits are written to disk.
        Threads.writeCommand(project, () -> {
            configurationRepository.addServer(config);
            PsiDocumentManager.getInstance(project).commitAllDocuments();
            Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles()).map(FileDocumentManager.getInstance()::getCachedDocument)
                .filter(Objects::nonNull).forEach(FileDocumentManager.getInstance()::saveDocument);
        });

        try {
            String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
            // Only an exact "CodeAgent" id triggers a refresh here. The list sent is rebuilt from
            // every configured server, not just the new one, and is stored under the project's
            // base path before refreshMCP() is called.
            if ("CodeAgent".equals(currentAgentId)) {
                List<PostMcpReq> reqs = new ArrayList<>();
                configurationRepository.getMcpConfiguration()
                    .getMcpServerConfigurations()
                    .forEach(item -> reqs.add(HcMcpServerUtil.buildMcpReqest(item)));
                LoadServersFromConfigurationUseCase.projectReqs.put(project.getBasePath(), reqs);
                log.info("writeIntoSettings refreshMCP");
                McpUrlUtil.refreshMCP(reqs, project);
            }
            // True means no exception was thrown. For other agents no refresh happens, and the
            // result is still true.
            return true;
        } catch (Exception e) {
            log.error("writeIntoSettings error:", e);
            return false;
        }
    }

    /**
     * Returns false only when the project config file cannot be found or created. Once the write
     * command is issued, the result is true even if the refresh step throws.
     */
    private boolean writeIntoSettings(@NotNull Project project, McpServerConfiguration serverConfiguration) {
        File configFile = McpProjectService.getInstance(project).checkAndCreateConfigFile();
        if (configFile == null || !configFile.exists()) {
            return false;
        }
        Threads.writeCommand(project, () -> {
            configurationRepository.addServer(serverConfiguration);
            PsiDocumentManager.getInstance(project).commitAllDocuments();
            Arrays.stream(FileEditorManager.getInstance(project).getOpenFiles()).map(FileDocumentManager.getInstance()::getCachedDocument)
                .filter(Objects::nonNull).forEach(FileDocumentManager.getInstance()::saveDocument);
        });
        try {
            String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
            // Same refresh as in addServers(), but the agent test goes through
            // AgentUtil.isCodeAgent() and each request is built with McpUrlUtil.buildPostMcpReq().
            if (AgentUtil.isCodeAgent(currentAgentId)) {
                List<PostMcpReq> reqs = new ArrayList<>();
                configurationRepository.getMcpConfiguration()
                    .getMcpServerConfigurations()
                    .forEach(item -> reqs.add(McpUrlUtil.buildPostMcpReq(item)));
                LoadServersFromConfigurationUseCase.projectReqs.put(project.getBasePath(), reqs);
                log.info("writeIntoSettings refreshMCP");
                McpUrlUtil.refreshMCP(reqs, project);
            }

        } catch (Exception e) {
            log.error("writeIntoSettings error:", e);
        }
        return true;
    }

    /**
     * Yields a tool label plus a (message, link) pair from checkToolVersionStatus(). A null
     * config, or no matching command, gives three empty strings.
     */
    private Pair<String, Pair<String, String>> getDependMessage(MktServerConfig config) {
        if (config == null) {
            return new Pair<>("", new Pair<>("", ""));
        }
        CommandLineUtils.clearVersionStatusCache();
        MktServerConfig.Local npx = config.getNpx();
        // Entries are tried in the order npx, uvx, docker, and the first whose command is in
        // ALL_TOOL_LIST wins. If npx matches, toolType is "node" and the uvx and docker entries
        // are never looked at.
        if (npx != null && npx.getCommand() != null && CommandLineUtils.ALL_TOOL_LIST.contains(npx.getCommand())) {
            return new Pair<>("node", CommandLineUtils.checkToolVersionStatus(npx.getCommand()));
        }
        MktServerConfig.Local uvx = config.getUvx();
        if (uvx != null && uvx.getCommand() != null && CommandLineUtils.ALL_TOOL_LIST.contains(uvx.getCommand())) {
            return new Pair<>("uv", CommandLineUtils.checkToolVersionStatus(uvx.getCommand()));
        }
        MktServerConfig.Local docker = config.getDocker();
        if (docker != null && docker.getCommand() != null && CommandLineUtils.ALL_TOOL_LIST.contains(docker.getCommand())) {
            return new Pair<>("docker", CommandLineUtils.checkToolVersionStatus(docker.getCommand()));
        }
        return new Pair<>("", new Pair<>("", ""));
    }

    public McpConfigurationRepository getConfigurationRepository() {
        return configurationRepository;
    }

    /**
     * Payload of the reply. The JSON names are fixed by the annotations, so renaming a Java field
     * does not change what the webview receives.
     */
    @Data
    @NoArgsConstructor
    public static class ExtensionValue {
        /**
         * A Boolean, so it stays null when handle() never reaches a line that sets it.
         */
        @JSONField(name = "status")
        private Boolean status;

        @JSONField(name = "errorMessage")
        private String errorMessage;

        @JSONField(name = "errorLink")
        private String errorLink;

        @JSONField(name = "id")
        private String id;

        @JSONField(name = "toolType")
        private String toolType;

        /**
         * Both first-install flags are computed when the object is created, by either constructor,
         * so each reply reflects the environment at that moment.
         */
        @JSONField(name = "isNodeEnvFirstInstall")
        private boolean isNodeEnvFirstInstall = ToolEnvInstallUtils.isNodeEnvFirstInstall();

        @JSONField(name = "isUVEnvFirstInstall")
        private boolean isUVEnvFirstInstall = ToolEnvInstallUtils.isUVEnvFirstInstall();

        public ExtensionValue(String id, String errorMessage, String errorLink, String toolType) {
            this.id = id;
            this.errorMessage = errorMessage;
            this.errorLink = errorLink;
            this.toolType = toolType;
        }
    }

}
