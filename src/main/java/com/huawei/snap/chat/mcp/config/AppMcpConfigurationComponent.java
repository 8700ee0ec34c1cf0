package com.huawei.snap.chat.mcp.config;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler;
import com.huawei.snap.chat.listener.AgentKernelListener;
import com.huawei.snap.chat.mcp.McpModeJCEFPanel;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.mcp.ShowMcpServersAction;
import com.huawei.snap.chat.mcp.service.McpApplicationService;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Singleton component, so every inject target shares one instance of each singleton-scoped
 * binding, such as the MCP source, repository and registry.
 */
@Singleton
@Component(modules = AppMcpConfigurationModule.class)
public interface AppMcpConfigurationComponent {

    /**
     * Field injection for {@link McpProjectService}
     *
     * @param service Real service object
     */
    void inject(McpProjectService service);

    /**
     * Field injection for {@link McpApplicationService}
     *
     * @param service Real service object
     */
    void inject(McpApplicationService service);

    /**
     * Inject instance into {@link ConfigChangeListener}.
     *
     * @param listener The ConfigChangeListener instance.
     */
    void inject(ConfigChangeListener listener);

    /**
     * Inject instance into {@link ShowMcpServersAction}.
     *
     * @param action The ShowMcpServersAction instance.
     */
    void inject(ShowMcpServersAction action);

    /**
     * Inject instance into {@link McpModeJCEFPanel}.
     *
     * @param panel The McpModeJCEFPanel instance.
     */
    void inject(McpModeJCEFPanel panel);

    /**
     * Inject instance into {@link WebViewDidLaunchUseCase}.
     *
     * @param useCase WebViewDidLaunchUseCase instance.
     */
    void inject(WebViewDidLaunchUseCase useCase);

    void inject(ChatMessageManager chatMessageManager);

    void inject(ServerManagementUtil serverManagementUtil);

    void inject(MessageRouterHandler messageRouterHandler);

    void inject(AgentKernelListener agentKernelListener);
}
