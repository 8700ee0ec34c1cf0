/*
 * Answers a webview request for a filtered page of MCP marketplace servers by building a reply
 * message that carries the page plus the install status of every server already in the MCP
 * configuration. handle parses the request, queries one of two sources, converts the results into
 * McpServer entries and, only when the query succeeded, checks each configured server's tool
 * version. WebviewValue is the parsed request, ExtensionValue is the reply payload, and McpServer
 * is one listed entry. Any exception inside the main block is logged, and a reply is still
 * returned with whatever fields were set before the failure.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.util.CommandLineUtils;
import com.huawei.codeelf.common.util.ToolEnvInstallUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.HcMcpServerUtil;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.mcp.marketplace.model.MktQueryRequest;
import com.huawei.snap.mcp.marketplace.model.MktResponseResult;
import com.huawei.snap.mcp.marketplace.model.MktServerData;
import com.huawei.snap.mcp.marketplace.model.MktServerTag;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetServersByConditionUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(GetServersByConditionUseCase.class);

    /**
     * Filled in by field injection after the empty constructor runs, so it is null if the class is
     * built with plain new.
     */
    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    public GetServersByConditionUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        // Scheduled on the application's event queue and not awaited, so the configuration read
        // further down can run before this check has happened.
        ApplicationManager.getApplication().invokeLater(() -> {
            McpProjectService.getInstance(project).checkAndCreateConfigFile();
        });
        ExtensionMessage reply = new ExtensionMessage();
        reply.setType(ExtensionMessage.MessageType.MKT_RETURN_SERVERS_BY_CONDITION);
        ExtensionValue replyValue = new ExtensionValue();
        try {
            // The request value is serialized and parsed again so that whatever object the message
            // holds becomes a typed WebviewValue; a missing key leaves the matching field null.
            WebviewValue value = JSON.parseObject(JSON.toJSONString(message.getValue()), WebviewValue.class);
            // isScroll and subListName are copied back unchanged so the webview can match this
            // reply to the request that caused it.
            replyValue.setIsScroll(value.getIsScroll());
            replyValue.setSubListName(value.getSubListName());
            Pair<MktResponseResult, List<MktServerData>> serverDataListInfo;
            // The source depends only on VersionUtil.isHc(); both branches receive the same filter
            // options, and only the first also receives the project.
            if (VersionUtil.isHc()) {
               serverDataListInfo = HcMcpServerUtil.queryFromXCenter(value.getFilterOptions(), project);
            } else {
               serverDataListInfo = MktServerUtil.queryFromMarketplace(value.getFilterOptions());
            }
            MktResponseResult responseResult = serverDataListInfo.getFirst();
            // Total is set before the error check, so it reaches the webview even when the query
            // reports an error.
            replyValue.setTotal(responseResult.getTotal());
            // An error takes precedence: mcpServers and installedList stay null, and status is
            // only ever set to "error", otherwise it stays null.
            if (responseResult.getErrorInfo() != null) {
                MktResponseResult.ErrorInfo errorInfo = responseResult.getErrorInfo();
                replyValue.setStatus("error");
                replyValue.setErrorInfo(errorInfo);
                notifyError(project, errorInfo);
            } else if (serverDataListInfo.getSecond() != null) {
                List<McpServer> mcpServers = new ArrayList<>();
                serverDataListInfo.getSecond().forEach(serverData -> {
                    mcpServers.add(new McpServer(serverData));
                });
                replyValue.setMcpServers(mcpServers);
                McpServersConfiguration mcpConfiguration = mcpConfigurationRepository.getMcpConfiguration();
                List<ExtensionMessage.McpServerDAO> mcpServersFromConfig = mcpConfiguration.getMcpServerConfigurations().stream().map(McpServerConfiguration::toDao).collect(Collectors.toList());
                // Called once before the loop, not once per configured server.
                CommandLineUtils.clearVersionStatusCache();
                List<InstallServerUseCase.ExtensionValue> installedList = new ArrayList<>();
                // One entry per configured server, in configuration order, whether or not that
                // server appears in the returned marketplace page.
                mcpServersFromConfig.forEach(mcpServerDAO -> {
                    Pair<String, String> pair = CommandLineUtils.checkToolVersionStatusByJson(mcpServerDAO.getJsonConfig());
                    String toolType = ToolEnvInstallUtils.getToolTypeByJson(mcpServerDAO.getJsonConfig());
                    // The argument order is id, the two parts of the version check result, then
                    // the tool type detected from the same JSON config.
                    installedList.add(new InstallServerUseCase.ExtensionValue(
                        mcpServerDAO.getId(),
                        pair.getFirst(),
                        pair.getSecond(),
                        toolType
                    ));
                });
                replyValue.setInstalledList(installedList);
            }
        } catch (Exception e) {
            // Only the message is logged; the reply below still goes out, with status null and
            // without the lists set after the failing step.
            log.error(e.getMessage());
        }
        // The payload is sent as a JSON string whose keys come from the @JSONField names.
        reply.setValue(JSON.toJSONString(replyValue));

        return reply;
    }

    private void notifyError(Project project, MktResponseResult.ErrorInfo errorInfo) {
        // Only error code 401 opens the re-login notification; any other code is reported only
        // through the reply's errorInfo.
        if (errorInfo.getErrorCode() == 401) {
            ChatMessageManager.getInstance(project).showReLoginNotification();
        }
    }

    @Data
    public static class WebviewValue {
        @JSONField(name = "filterOptions")
        private MktQueryRequest filterOptions;
        @JSONField(name = "isScroll")
        private Boolean isScroll;
        @JSONField(name = "subListName")
        private String subListName;
    }

    @Data
    public static class ExtensionValue {
        @JSONField(name = "status")
        private String status;
        @JSONField(name = "errorInfo")
        private MktResponseResult.ErrorInfo errorInfo;
        @JSONField(name = "total")
        private Integer total;
        @JSONField(name = "isScroll")
        private Boolean isScroll;
        @JSONField(name = "subListName")
        private String subListName;
        @JSONField(name = "installedList")
        private List<InstallServerUseCase.ExtensionValue> installedList;
        @JSONField(name = "mcpServers")
        private List<McpServer> mcpServers;
    }

    @Data
    @AllArgsConstructor
    public static class McpServer {
        @JSONField(name = "id")
        private String id;
        @JSONField(name = "manifestId")
        private String manifestId;
        @JSONField(name = "publisherId")
        private String publisherId;
        @JSONField(name = "publisher")
        private String publisher;
        @JSONField(name = "name")
        private String name;
        @JSONField(name = "aliasName")
        private String aliasName;
        @JSONField(name = "description")
        private String description;
        /**
         * This key uses snake case, unlike every other key in this class, and the webview must
         * read it as description_en.
         */
        @JSONField(name = "description_en")
        private String descriptionEn;
        @JSONField(name = "iconUrl")
        private String iconUrl;
        @JSONField(name = "tagList")
        private List<MktServerTag> tagList;
        @JSONField(name = "version")
        private String version;
        @JSONField(name = "versionAttr")
        private String versionAttr;
        @JSONField(name = "downloadNum")
        private Integer downloadNum;
        @JSONField(name = "usefulRating")
        private Double usefulRating;
        @JSONField(name = "isOfficial")
        private Integer isOfficial;
        @JSONField(name = "url")
        private String url;

        public McpServer(MktServerData serverData) {
            this.id = serverData.getId();
            this.manifestId = serverData.getManifestId();
            this.publisherId = serverData.getPublisherId();
            this.publisher = serverData.getPublisher();
            this.name = serverData.getName();
            this.description = serverData.getDescription();
            this.iconUrl = serverData.getIconUrl();
            this.tagList = serverData.getTagList();
            this.version = serverData.getVersion();
            this.versionAttr = serverData.getVersionAttr();
            this.downloadNum = serverData.getDownloadNum();
            this.usefulRating = serverData.getUsefulRating();
            this.isOfficial = serverData.getIsOfficial();
            this.url = serverData.getUrl();
            this.aliasName = serverData.getAliasName();
            this.descriptionEn = serverData.getDescriptionEn();
        }
    }
}
