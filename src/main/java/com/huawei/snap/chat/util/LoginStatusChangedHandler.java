/*
 * Spreads login state changes to every open project by refreshing its status bar widget and
 * posting a login-status message to its chat. It also builds the re-login notification action and
 * shows the login prompt. Logging out always goes through handleLoginStatusChanged, so every
 * project learns of the change.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.statusbar.StatusWidgetFactory;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginStatusChangedHandler {
    private static final Logger log = LoggerFactory.getLogger(LoginStatusChangedHandler.class);

    /**
     * 处理登录状态变更信息
     *
     * @param status 登录状态
     */
    public static void handleLoginStatusChanged(PluginStatus status) {
        // 刷新所有项目状态栏
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        // For each open project, the widget is refreshed first and the status is then sent as a
        // JSON chat message whose value is the lowercase status name; LOGOUT, for example, is sent
        // as "logout".
        for (Project project : projects) {
            // Projects without the widget are skipped quietly, since getWidget returns an empty
            // Optional for them.
            getWidget(project).ifPresent(StatusWidget::setStatus);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType(ChatMessagePostType.RETURN_LOGIN_STATUS.getType());
            chatMessage.setValue(status.name().toLowerCase(Locale.ROOT));
            log.info("handleLoginStatusChanged: chatMessage type : {}, chatMessage value : {}", chatMessage.getType(),
                    chatMessage.getValue());
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    /**
     * 退出登录并发送消息
     */
    public static void logoutWithSendMessage() {
        // The logout call is made only when a session exists, but LOGOUT is broadcast in either
        // case so the UI always resyncs.
        if (LoginService.getInstance().isLogin()) {
            LoginService.getInstance().logout();
        }
        handleLoginStatusChanged(PluginStatus.LOGOUT);
    }

    /**
     * 获取对应的widget
     *
     * @param project 项目
     * @return Optional<StatusWidget>
     */
    public static Optional<StatusWidget> getWidget(Project project) {
        // Looks up the widget factory by its id and uses it only when it is a StatusWidgetFactory.
        // Any exception is logged and turned into an empty result, so callers never see it.
        try {
            StatusBarWidgetsManager statusBarWidgetsManager = project.getService(StatusBarWidgetsManager.class);
            StatusBarWidgetFactory widgetFactory = statusBarWidgetsManager.findWidgetFactory("com.huawei.codebot.codeelf.widget");
            if (widgetFactory instanceof StatusWidgetFactory factory) {
                return Optional.ofNullable(factory.getWidget(project));
            }
            return Optional.empty();
        } catch (Exception e) {
            log.error("get widget failed: ", e);
            return Optional.empty();
        }
    }

    /**
     * 获取重新登录的通知动作
     *
     * @param project     项目
     * @param notifyTitle 消息标题
     * @return notification
     */
    public static NotificationAction getNotificationAction(Project project, String notifyTitle) {
        return new NotificationAction(notifyTitle) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // The old session is cleared and broadcast before the notification expires and the
                // login dialog opens, so the dialog starts from a logged-out state.
                LoginStatusChangedHandler.logoutWithSendMessage();
                notification.expire();
                LoginService.getInstance().showLoginDialog(project);
            }
        };
    }

    /**
     * 展示登录提示
     */
    public static void showLoginTip(Project project) {
        // The action's title and the tip text, which includes the plugin name, come from the i18n
        // bundle.
        NotificationAction action = getNotificationAction(project, I18nBundle.message("login.quick.title"));
        LoginService.getInstance().showLoginTip(project,
                I18nBundle.message("login.chat.tip.info", PluginInfoUtils.getPluginName()), action);
    }
}
