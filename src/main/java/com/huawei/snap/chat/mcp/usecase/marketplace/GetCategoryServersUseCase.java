/*
 * Answers a webview request for marketplace ranking lists and, on success, pairs them with the
 * tool-environment status of every locally configured server. The request's count, tag and range
 * flag are read from the message and passed to the marketplace ranking call. Each returned rank is
 * then converted into a Rank of McpServer entries. Installed servers come from the injected
 * configuration repository, with the version-status cache cleared first so each server is checked
 * afresh. Any exception is logged and the partly filled reply is still sent, always under the
 * category-servers return type.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.util.CommandLineUtils;
import com.huawei.codeelf.common.util.ToolEnvInstallUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.entities.config.McpServerConfiguration;
import com.huawei.snap.chat.mcp.entities.config.McpServersConfiguration;
import com.huawei.snap.chat.mcp.repository.McpConfigurationRepository;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.mcp.marketplace.model.MktResponseResult;
import com.huawei.snap.mcp.marketplace.model.MktServerRank;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GetCategoryServersUseCase extends HandleWebviewMessageUseCase {
    @Inject
    McpConfigurationRepository mcpConfigurationRepository;

    @Inject
    public GetCategoryServersUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage webviewMessage, Project project) throws Exception {
        // 确保 MCP 配置文件存在
        ApplicationManager.getApplication().invokeLater(()->{
            McpProjectService.getInstance(project).checkAndCreateConfigFile();
        });
        ExtensionMessage toBeSend = new ExtensionMessage();
        toBeSend.setType(ExtensionMessage.MessageType.MKT_RETURN_CATEGORY_SERVERS);
        GetCategoryServersUseCase.ExtensionValue toBeSendValue = new GetCategoryServersUseCase.ExtensionValue();
        try {
            // Round-trips the untyped value through a JSON string to bind it to WebviewValue. For
            // count 10, tagId 3 and isMoreRank true, the ranks are requested with the MORE range.
            // A missing isMoreRank makes the unboxing in the next call throw, which ends in the
            // catch with an empty reply.
            GetCategoryServersUseCase.WebviewValue webviewValue = JSON.parseObject(JSON.toJSONString(webviewMessage.getValue()), GetCategoryServersUseCase.WebviewValue.class);
            // 调mktplace接口获取排行榜列表
            Pair<MktResponseResult, List<MktServerRank>> serverRankListInfo = MktServerUtil.getRankList(webviewValue.getCount(), webviewValue.getTagId(),
                    webviewValue.getIsMoreRank() ? MktServerRank.RankRangeEnum.MORE : MktServerRank.RankRangeEnum.DEFAULT);
            // The pair carries a failure result first and the ranks second, so a non-null first
            // means the marketplace call failed.
            if (serverRankListInfo.getFirst() != null) {
                // 调接口请求失败
                MktResponseResult.ErrorInfo errorInfo = serverRankListInfo.getFirst().getErrorInfo();
                // Status is set only here. A successful reply leaves it null and is recognised by
                // its rankList and installedList.
                toBeSendValue.setStatus("error");
                toBeSendValue.setErrorInfo(errorInfo);
                notifyError(project, errorInfo);
            } else {
                // 接口请求成功，收集数据后返回给webview展示
                List<Rank> rankList = new ArrayList<>();
                // Ranks keep the order the marketplace returned.
                serverRankListInfo.getSecond().forEach(serverRank->rankList.add(new Rank(serverRank)));
                toBeSendValue.setRankList(rankList);
                // 尝试读取已安装server
                McpServersConfiguration mcpConfiguration = mcpConfigurationRepository.getMcpConfiguration();
                // Each configured server becomes a DAO whose JSON config drives the checks below.
                List<ExtensionMessage.McpServerDAO> mcpServersFromConfig = mcpConfiguration.getMcpServerConfigurations().stream().map(McpServerConfiguration::toDao).collect(Collectors.toList());
                // 刷新Tooltype检测结果
                CommandLineUtils.clearVersionStatusCache();
                List<InstallServerUseCase.ExtensionValue> installedList = new ArrayList<>();
                mcpServersFromConfig.forEach(mcpServerDAO -> {
                    // 加载或者更新每个server的tooltype检测结果
                    Pair<String, String> pair = CommandLineUtils.checkToolVersionStatusByJson(mcpServerDAO.getJsonConfig());
                    String toolType = ToolEnvInstallUtils.getToolTypeByJson(mcpServerDAO.getJsonConfig());
                    // One entry per configured server, carrying its id, the two status strings
                    // from the check and the tool type derived from the same JSON.
                    installedList.add(new InstallServerUseCase.ExtensionValue(mcpServerDAO.getId(), pair.getFirst(), pair.getSecond(), toolType));
                });
                toBeSendValue.setInstalledList(installedList);
            }
        } catch (Exception e) {
            // Only the message is logged, and fields set before the failure stay. If reading the
            // configuration fails, the reply still carries rankList with installedList null.
            log.error(e.getMessage());
        }
        toBeSend.setValue(JSON.toJSONString(toBeSendValue));
        return toBeSend;
    }

    private void notifyError(Project project, MktResponseResult.ErrorInfo errorInfo) {
        // 401需要特殊处理，提醒用户重新登录
        if (errorInfo.getErrorCode() == 401) {
            ChatMessageManager.getInstance(project).showReLoginNotification();
        }
    }

    /**
     * Boxed fields stay null when the webview omits a key, rather than taking a primitive default.
     */
    @Data
    public static class WebviewValue {
        @JSONField(name = "count")
        private Integer count;
        @JSONField(name = "tagId")
        private Integer tagId;
        @JSONField(name = "isMoreRank")
        private Boolean isMoreRank;
    }

    @Data
    public static class ExtensionValue {
        @JSONField(name = "status")
        private String status;
        @JSONField(name = "errorInfo")
        private MktResponseResult.ErrorInfo errorInfo;
        @JSONField(name = "installedList")
        private List<InstallServerUseCase.ExtensionValue> installedList;
        @JSONField(name = "rankList")
        private List<Rank> rankList;
    }

    @Data
    public static class Rank {
        @JSONField(name = "rankId")
        private String rankId;
        @JSONField(name = "name")
        private String name;
        @JSONField(name = "rankType")
        private String rankType;
        @JSONField(name = "mcpServers")
        private List<GetServersByConditionUseCase.McpServer> mcpServers;

        /**
         * Copies id, name and type, and converts each data entry into an McpServer in the same
         * order.
         */
        public Rank(MktServerRank serverRank) {
            this.rankId = serverRank.getId();
            this.name = serverRank.getName();
            this.rankType = serverRank.getRankType();
            List<GetServersByConditionUseCase.McpServer> mcpServers = new ArrayList<>();
            serverRank.getData().forEach(serverData->mcpServers.add(new GetServersByConditionUseCase.McpServer(serverData)));
            this.mcpServers = mcpServers;
        }
    }
}
