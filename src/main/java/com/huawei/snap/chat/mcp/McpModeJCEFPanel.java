/*
 * Hosts the agent web page in an embedded browser and sends each message from that page to a use
 * case chosen by its type. Queries arrive on the agentHandler route, are looked up in the static
 * handlers map and run asynchronously. Their results, and each handler's update stream, are posted
 * back to the page as JSON. The page's theme class follows the IDE color scheme.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.snap.chat.inline.BaseJcefHtmlPanel;
import com.huawei.snap.chat.jcefseries.browser.local.LocalRequestHandler;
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
import com.huawei.snap.chat.util.JsonUtil;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ColorUtil;
import com.intellij.util.messages.MessageBusConnection;

import java.awt.Color;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandlerAdapter;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

public class McpModeJCEFPanel extends BaseJcefHtmlPanel {

    private static final Logger log = LoggerFactory.getLogger(McpModeJCEFPanel.class);
    /**
     * AGENT is passed as both arguments of handleResourcesFromDirectory, and INDEX_HTML loads from
     * the host of the same name.
     */
    public static final String AGENT = "agent";
    public static final String INDEX_HTML = "http://agent/index.html";

    public static final String AGENT_HANDLER = "agentHandler";
    @NotNull
    private final MessageBusConnection messageBusConnection;

    /**
     * Keyed by handler instance, so two message types mapped to one use case would share a
     * subscription; all values are disposed in dispose.
     */
    private final ConcurrentHashMap<HandleWebviewMessageUseCase, Disposable> updateSubscriptions =
        new ConcurrentHashMap<>();

    /**
     * Fields are package-private so the members injector in this package can assign them; they
     * stay null until the inject call in the constructor.
     */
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


    /**
     * Because the map is static, all panels share it; each constructor puts its own use cases and
     * replaces the entries of any earlier panel.
     */
    final static HashMap<WebviewMessage.MessageType, HandleWebviewMessageUseCase> handlers = new HashMap<>();

    public McpModeJCEFPanel(Project project) {
        super(project, INDEX_HTML, RegistryUtils.isOsrEnabled());
        McpProjectService.getInstance(project).startListeners();

        // Injection must come before the handlers.put calls below; otherwise null values would be
        // stored, and every message would reach the handler-not-found log.
        Injector.getInstance().getAppComponent().inject(this);
        addRouting(AGENT_HANDLER, new BaseJsonEntityRequestAdapter<WebviewMessage>(WebviewMessage.class) {
            @Override
            public void onMessage(WebviewMessage message) {
                // The handler is looked up by message type; for example, a DELETE_MCP_SERVER
                // message runs deleteServer, and a type that was never put falls through to the
                // error log.
                HandleWebviewMessageUseCase handler = handlers.get(message.getType());
                if (handler != null) {
                    // Subscribes to the handler's update stream once per handler; the
                    // subscriptions are released when the panel is disposed.
                    updateSubscriptions.computeIfAbsent(handler, h -> h
                        .updates()
                        .subscribe(updateMessage -> {
                            postExtensionMessage(updateMessage);
                        }));

                    // Each message starts its own async run; an error is logged and turned into an
                    // empty result, so nothing is posted for it.
                    handler
                        .handleAsync(message, project)
                        .onErrorResume(throwable -> {
                            log.error(throwable.getMessage());
                            return Mono.empty();
                        })
                        .subscribe(resultMessage -> {
                            if (resultMessage != null) {
                                postExtensionMessage(resultMessage);
                            }
                        });
                } else {
                    log.error("Handler not found for event: " + message.getType().toString());
                }
            }
        });

        // Theme classes are applied when a load ends, so a freshly loaded or reloaded page gets
        // the current scheme.
        addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                updateTheme();
                super.onLoadEnd(browser, frame, httpStatusCode);
            }
        });
        handleResourcesFromDirectory(AGENT, AGENT);
        addKeyboardHandler(new DevToolsKeyboardHandlder(this));
        addRequestHandler(new LocalRequestHandler(INDEX_HTML, project));

        // Seven message types are mapped; any other type that arrives is only logged.
        handlers.put(WebviewMessage.MessageType.WEBVIEW_DID_LAUNCH, webViewDidLaunch);
        handlers.put(WebviewMessage.MessageType.OPEN_MCP_SETTINGS, openConfig);
        handlers.put(WebviewMessage.MessageType.RESTART_MCP_SERVER, restartServer);
        handlers.put(WebviewMessage.MessageType.TOGGLE_MCP_SERVER, toggleMcpServer);
        handlers.put(WebviewMessage.MessageType.NEW_TASK, newTask);
        handlers.put(WebviewMessage.MessageType.ASK_RESPONSE, askResponse);
        handlers.put(WebviewMessage.MessageType.DELETE_MCP_SERVER, deleteServer);


        // The panel owns this connection; closing it in dispose stops theme updates.
        messageBusConnection = ApplicationManager.getApplication().getMessageBus().connect();
        messageBusConnection.subscribe(LafManagerListener.TOPIC, (LafManagerListener)
            lafManager -> updateTheme());
    }

    /**
     * Sets the class on both html and body from the scheme background: a dark background yields
     * dark_theme, and any other yields light_theme.
     */
    private void updateTheme() {
        Color backgroundColor = EditorColorsManager.getInstance()
            .getSchemeForCurrentUITheme().getDefaultBackground();
        boolean isDarkTheme = ColorUtil.isDark(backgroundColor);
        String themeClass = isDarkTheme ? "dark_theme" : "light_theme";
        executeJavaScript("document.documentElement.className = \"" + themeClass + "\"");
        executeJavaScript("document.body.className = \"" + themeClass + "\"");
    }

    public void postExtensionMessage(ExtensionMessage message) {
        postRawMessage(JsonUtil.marshalSilently(message));
    }

    /**
     * The bus connection closes first so no theme callback runs during teardown; subscriptions are
     * disposed and the map is cleared before the base panel is disposed.
     */
    @Override
    public void dispose() {
        messageBusConnection.dispose();
        updateSubscriptions.values().forEach(Disposable::dispose);
        updateSubscriptions.clear();
        super.dispose();
    }


}
