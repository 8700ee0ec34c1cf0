package com.huawei.snap.chat.statusbar;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.statusbar.IconProvider;
import com.huawei.codeelf.common.statusbar.PluginStatus;
import com.huawei.codeelf.common.statusbar.StatusBarUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;

/**
 * 状态栏插件状态图标：登录、未登录；点击弹出登录与反馈菜单
 */
public class StatusWidget implements StatusBarWidget, StatusBarWidget.IconPresentation {
    /**
     * 状态栏组件 id，与 plugin.xml 中 statusBarWidgetFactory 的 id 一致
     */
    public static final String ID = "com.huawei.codebot.codeelf.widget";

    private static final String DARK_THEME = "dark";

    private final Project project;

    private StatusBar statusBar;

    private PluginStatus status = PluginStatus.LOGOUT;

    public StatusWidget(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    @Override
    public String ID() {
        return ID;
    }

    @Override
    public WidgetPresentation getPresentation() {
        return this;
    }

    @Override
    public void install(@NotNull StatusBar statusBar) {
        this.statusBar = statusBar;
        setStatus();
    }

    /**
     * 按当前登录状态刷新图标
     */
    public void setStatus() {
        status = LoginService.getInstance().isLogin() ? PluginStatus.LOGIN : PluginStatus.LOGOUT;
        if (statusBar != null) {
            statusBar.updateWidget(ID);
        }
    }

    /**
     * 选中该扩展名的文件时刷新图标：已登录而该语言的补全未启用时显示禁用
     */
    public void setStatus(String extension) {
        if (!LoginService.getInstance().isLogin()) {
            status = PluginStatus.LOGOUT;
        } else {
            status = SettingsUtil.isWidgetStatusDisable(project, extension) ? PluginStatus.DISABLE : PluginStatus.LOGIN;
        }
        if (statusBar != null) {
            statusBar.updateWidget(ID);
        }
    }

    public PluginStatus getStatus() {
        return status;
    }

    @Override
    public Icon getIcon() {
        return DARK_THEME.equals(UiUtils.getThemeColor())
            ? IconProvider.loginStatusIconDarkMap.get(status)
            : IconProvider.loginStatusIconLightMap.get(status);
    }

    @Override
    public String getTooltipText() {
        return PluginInfoUtils.getPluginName() + " " + status.name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public Consumer<MouseEvent> getClickConsumer() {
        return event -> {
            JPopupMenu menu = new JPopupMenu();
            StatusBarUtil.addLoginActions(project, menu, status);
            StatusBarUtil.addFeedBackItem(menu);
            Component component = event.getComponent();
            menu.show(component, event.getX(), event.getY() - menu.getPreferredSize().height);
        };
    }

    @Override
    public void dispose() {
        statusBar = null;
    }
}
