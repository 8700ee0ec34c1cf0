/*
 * Limits which navigations the embedded browser carries out and reacts when its render process
 * dies. Only the configured home page loads inside the browser. Other http and https navigations
 * are cancelled and opened in the system browser, and all other schemes are simply cancelled. For
 * the main chat page, a crash of the render process raises a persistent warning whose action
 * refreshes the chat tool window.
 */
package com.huawei.snap.chat.jcefseries.browser.local;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandler;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.network.CefRequest;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates getters for both fields, and an equals/hashCode that also includes the
 * superclass's fields.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class LocalRequestHandler extends CefRequestHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(LocalRequestHandler.class);

    private final String homePage;

    private final Project project;

    /**
     * Both prefixes are lower case because they are compared against the lower-cased URL.
     */
    private static final String HTTP_URL_PREFIX = "http://";

    private static final String HTTPS_URL_PREFIX = "https://";

    public LocalRequestHandler(String homePage, Project project) {
        this.homePage = homePage;
        this.project = project;
    }

    /**
     * onBeforeBrowse
     *
     * @param browser the parameter
     * @param frame the parameter
     * @param request the parameter
     * @param userGesture the parameter
     * @param isRedirect the parameter
     * @return boolean
     */
    @Override
    public boolean onBeforeBrowse(
        CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect) {
        log.info("[Snap RequestHandler] [onBeforeBrowse] CefRequest.getURL()={}", request.getURL());
        String url = request.getURL();
        String urlLowerCase = url.toLowerCase(Locale.ROOT);
        if (urlLowerCase.equals(homePage.toLowerCase(Locale.ROOT))) {
            // Load webview
            return false;
        }
        if (urlLowerCase.startsWith(HTTP_URL_PREFIX) || urlLowerCase.startsWith(HTTPS_URL_PREFIX)) {
            BrowserUtil.browse(url);
        }
        // Returning true cancels every navigation that is not the home page, so the embedded page
        // never leaves its own content.
        return true;
    }

    @Override
    public void onRenderProcessTerminated(CefBrowser browser, CefRequestHandler.TerminationStatus status) {
        log.error("onRenderProcessTerminated: status={}", status);
        // Only the instance created with HOME_PAGE shows the notification. A handler built with
        // another page, such as INLINE_HOME_PAGE, only logs the crash.
        if (URLConstants.HOME_PAGE.equals(homePage)) {
            // The CEF callback is not on the UI thread, so building the notification is moved to
            // the EDT.
            UiUtils.invokeOnEdt(() -> {
                String title = PluginInfoUtils.getPluginName();
                String message = I18nBundle.message("oom.recovery.message");
                String refresh = I18nBundle.message("oom.recovery.refresh");
                // The notification stays on screen until it is acted on. The action refreshes the
                // chat tool window and then expires the notification so it cannot be triggered
                // again.
                NotificationUtil.warnNotHide(project, title, message, new NotificationAction(refresh) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        ToolWindowUtils.refreshChatToolWindow(project);
                        notification.expire();
                    }
                });
            });
        }
    }
}
