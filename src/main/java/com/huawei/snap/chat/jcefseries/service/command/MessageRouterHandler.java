/*
 * Bridges a JCEF page and the plugin. onQuery takes each JavaScript query and passes MCP requests
 * (isMcp true) to a use case picked by message type; every other request goes to the project's
 * ChatMessageManager. MCP results and pushed use case updates go back by running
 * window.postMessageForJava in the browser stored for the message's project base path. Two static
 * maps are shared by all instances: the type-to-use-case table, filled once by the first handler
 * built, and the base-path-to-browser map, refreshed on each query. Injection must finish before
 * the table is filled, or the table would hold nulls.
 */
package com.huawei.snap.chat.jcefseries.service.command;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.Injector;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.mcp.usecase.DeleteServerUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeAskResponseUseCase;
import com.huawei.snap.chat.mcp.usecase.FakeNewTaskUseCase;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.chat.mcp.usecase.LoadServersFromConfigurationUseCase;
import com.huawei.snap.chat.mcp.usecase.OpenConfigFileUseCase;
import com.huawei.snap.chat.mcp.usecase.RestartServerUseCase;
import com.huawei.snap.chat.mcp.usecase.ToggleMcpServerUseCase;
import com.huawei.snap.chat.mcp.usecase.WebViewDidLaunchUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryListUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetCategoryServersUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetFilterListUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.GetServersByConditionUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallServerUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.InstallToolEnvUseCase;
import com.huawei.snap.chat.mcp.usecase.marketplace.OpenServerDetailUseCase;
import com.huawei.snap.chat.util.JsonUtil;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class MessageRouterHandler extends CefMessageRouterHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(MessageRouterHandler.class);

    private final Project project;

    @Inject
    LoadServersFromConfigurationUseCase loadFromConfig;

    @Inject
    RestartServerUseCase restartServer;

    @Inject
    OpenConfigFileUseCase openConfig;

    @Inject
    ToggleMcpServerUseCase toggleMcpServer;

    @Inject
    FakeNewTaskUseCase newTask;

    @Inject
    FakeAskResponseUseCase askResponse;

    @Inject
    WebViewDidLaunchUseCase webViewDidLaunch;

    @Inject
    DeleteServerUseCase deleteServer;

    @Inject
    GetCategoryListUseCase getCategoryList;
    @Inject
    GetCategoryServersUseCase getCategoryServers;
    @Inject
    GetFilterListUseCase getFilterList;
    @Inject
    GetServersByConditionUseCase getServersByCondition;
    @Inject
    InstallServerUseCase installServer;
    @Inject
    InstallToolEnvUseCase installToolEnvUseCase;
    @Inject
    OpenServerDetailUseCase openServerDetail;

    /**
     * Filled once, under a lock on the map itself, with the use cases injected into the first
     * instance. Later instances reuse them, which works because each call passes its own project
     * to handleAsync.
     */
    static final HashMap<WebviewMessage.MessageType, HandleWebviewMessageUseCase> handlers = new HashMap<>();
    /**
     * Holds one browser per project base path, so a later query from another browser of the same
     * project replaces the entry. It is written on query threads and read from update
     * subscriptions.
     */
    static final Map<String, CefBrowser> browsers = new ConcurrentHashMap<>();

    public MessageRouterHandler(Project project) {
        super();
        this.project = project;

        initMcpHandlers();
    }

    private void initMcpHandlers() {
        McpProjectService.getInstance(project).startListeners();

        // Must come before the puts below, which copy the current field values; filling the table
        // first would store nulls.
        Injector.getInstance().getAppComponent().inject(this);

        synchronized (handlers) {
            // Makes filling and subscribing a one-time step, so building a handler for a second
            // project adds no duplicate update subscriptions.
            if (handlers.isEmpty()) {
                handlers.put(WebviewMessage.MessageType.WEBVIEW_DID_LAUNCH, webViewDidLaunch);
                handlers.put(WebviewMessage.MessageType.OPEN_MCP_SETTINGS, openConfig);
                handlers.put(WebviewMessage.MessageType.RESTART_MCP_SERVER, restartServer);
                handlers.put(WebviewMessage.MessageType.TOGGLE_MCP_SERVER, toggleMcpServer);
                handlers.put(WebviewMessage.MessageType.NEW_TASK, newTask);
                handlers.put(WebviewMessage.MessageType.ASK_RESPONSE, askResponse);
                handlers.put(WebviewMessage.MessageType.DELETE_MCP_SERVER, deleteServer);

                handlers.put(WebviewMessage.MessageType.MKT_GET_CATEGORY_LIST, getCategoryList);
                handlers.put(WebviewMessage.MessageType.MKT_GET_CATEGORY_SERVERS, getCategoryServers);
                handlers.put(WebviewMessage.MessageType.MKT_GET_FILTER_LIST, getFilterList);
                handlers.put(WebviewMessage.MessageType.MKT_GET_SERVERS_BY_CONDITION, getServersByCondition);
                handlers.put(WebviewMessage.MessageType.MKT_INSTALL_SERVER, installServer);

                // 工具依赖检测
                handlers.put(WebviewMessage.MessageType.MKT_TOOL_ENV_INSTALL, installToolEnvUseCase);

                // 市场页面打开详情
                handlers.put(WebviewMessage.MessageType.MKT_OPEN_SERVER_DETAIL, openServerDetail);

                // Each handler's updates are subscribed once, when the table is filled, so each
                // update is passed to postExtensionMessage once; postExtensionMessage then routes
                // it by the project path carried in the message.
                handlers.values().forEach(
                        handler ->
                        {
                            // A null use case stays in the table with no subscription; a message
                            // of that type then finds null and takes the not-found branch in
                            // handleMcpMessage.
                            if (handler != null) {
                                handler.updates().subscribe(MessageRouterHandler::postExtensionMessage);
                            }
                        }
                );
            }
        }
    }

    @Override
    public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean isPersistent, CefQueryCallback callback) {
        try {
            // Stored before parsing, so even a request that later fails makes this browser the
            // reply target for its project.
            browsers.put(project.getBasePath(), browser);

            JSONObject jsonObjectMessage = JSONObject.parseObject(request);
            // Fastjson's getBooleanValue gives false for a missing key, so requests without isMcp
            // take the chat path. Input whose parsing throws a RuntimeException is caught below.
            boolean isMcp = jsonObjectMessage.getBooleanValue("isMcp");
            if (isMcp) {
                handleMcpMessage(request);
            } else {
                ChatMessageManager.getInstance(project).setCefBrowser(browser);
                ChatMessageManager.getInstance(project).handleMessage(request);
            }
        } catch (RuntimeException e) {
            log.warn(e.getMessage());
            return false;
        } finally {
            // Runs on both paths, so the page's query is acknowledged with an empty success string
            // even after a caught exception; only the returned boolean (false in that case)
            // reports the failure.
            callback.success("");
        }
        return true;
    }

    /**
     * Returns at once: it decodes the request, looks up the use case by type and subscribes to its
     * asynchronous result, which is posted later from the subscription.
     */
    private void handleMcpMessage(String request) {
        WebviewMessage message = JsonUtil.unMarshalSilently(request, WebviewMessage.class);

        HandleWebviewMessageUseCase handler = handlers.get(message.getType());
        if (handler != null) {
            handler.handleAsync(message, project)
                    .onErrorResume(throwable -> {
                        log.error(throwable.getMessage());
                        return Mono.empty();
                    })
                    .subscribe(
                            resultMessage -> {
                                // Tags the result with this project's base path so
                                // postExtensionMessage picks this project's browser.
                                resultMessage.setProject(project.getBasePath());
                                if (resultMessage != null) {
                                    postExtensionMessage(resultMessage);
                                }
                            }
                    );
        } else {
            log.error("Handler not found for event: {}", message.getType().toString());
        }
    }

    /**
     * Static so it can subscribe to use case updates shared across projects. It routes only by
     * message.getProject() and drops, with an info log, any message that lacks a project or a
     * stored browser.
     */
    private static void postExtensionMessage(ExtensionMessage message) {
        try {
            String pro = message.getProject();

            if (pro == null) {
                log.info("project is null");
                return;
            }

            CefBrowser browser = browsers.get(pro);
            if (browser == null) {
                log.info("browser is null", browsers.values());
                return;
            }

            // The JSON is inserted as the call's argument; for example, a message marshalling to
            // {"type":"x"} gives window.postMessageForJava({"type":"x"}).
            final String script = String.format("window.postMessageForJava(%s)", JsonUtil.marshalSilently(message));
            browser.executeJavaScript(script, browser.getURL(), 0);
        } catch (Throwable e) {
            throw e;
        }
    }
}
