/*
 * Builds and refreshes the chat tool window, and adds or removes a separate JDK upgrade tool
 * window for a project. setChatContent schedules the refresh title action and the first chat panel
 * on the UI thread, and binds F5 to refreshChatToolWindow. That refresh rebuilds the panel, or
 * only resets the chat manager, depending on whether the manager reports done. The JDK upgrade
 * window is registered lazily on the UI thread after product, tool window and policy checks, and
 * its panel is created by reflection.
 */
package com.huawei.snap.chat.util;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.statusbar.IconProvider;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.action.ChatRefreshAction;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.PolicyCenterService;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.application.ApplicationManager;
import com.huawei.codeelf.common.util.CommonUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ToolWindowUtils
 */
public class ToolWindowUtils {
    private static final Logger log = LoggerFactory.getLogger(ToolWindowUtils.class);

    /**
     * ToolWindowCount
     */
    public static final int TOOLWINDOW_COUNT = 2;

    /**
     * Display name matched against each content in hasJDKUpgradePanel.
     */
    private static final String JDK_UPGRADE_WINDOWS_DISPLAY_NAME = "JDK Upgrade";

    /**
     * Compared with CommonUtil.getIdeProductName(); any other product name skips the JDK upgrade
     * window.
     */
    private static final String JETBRAIN_PRODUCT_NAME = "IDEA";

    /**
     * Set the chat tool window
     *
     * @param project Project Information
     * @param toolWindow Window Information
     */
    public static void setChatContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // Both steps touch Swing components, so they are deferred to the event dispatch thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            addChatRefreshBut(toolWindow);
            setChatToolWindow(project, toolWindow);
        });

        // The shortcut is registered on the tool window's component, so F5 applies only while
        // focus is inside that component.
        DumbAwareAction.create(
                        (action) -> {
                            refreshChatToolWindow(project, toolWindow);
                        })
                .registerCustomShortcutSet(CustomShortcutSet.fromString("F5"), toolWindow.getComponent());
    }

    private static void addChatRefreshBut(ToolWindow toolWindow) {
        ArrayList<AnAction> actionList = new ArrayList<>();
        actionList.add(new ChatRefreshAction(toolWindow));
        // Replaces any existing title actions with this single refresh action.
        toolWindow.setTitleActions(actionList);
    }

    /**
     * Refresh the CodeSpirit plug-in window
     *
     * @param project The specific project requires active refresh.
     */
    public static void refreshChatToolWindow(@NotNull Project project) {
        // Looks the window up by id; when no such window is registered, the call does nothing.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        if (toolWindow != null) {
            refreshChatToolWindow(project, toolWindow);
        }
    }

    /**
     * Refresh the chat tool window
     *
     * @param project Project Information
     * @param toolWindow Window Information
     */
    public static void refreshChatToolWindow(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // Clear the content and reset the content.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            // Only when the manager reports done is the content torn down and rebuilt; otherwise
            // reset(true) is called and the current panel stays.
            if (chatMessageManager.isDone()) {
                chatMessageManager.reset(false);
                // Passing true disposes the removed content, which also disposes the previous
                // panel registered as its disposer in setChatToolWindow.
                toolWindow.getContentManager().removeAllContents(true);
                setChatToolWindow(project, toolWindow);
            } else {
                chatMessageManager.reset(true);
            }
        });
    }

    private static void setChatToolWindow(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        ChatToolLocalWindowPanel newChatToolWindowPanel = new ChatToolLocalWindowPanel(project);
        // The manager's panel reference is replaced before the content is added to the window.
        ChatMessageManager.getInstance(project).setChatToolWindowPanel(newChatToolWindowPanel);
        ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
        Content content = contentFactory.createContent(newChatToolWindowPanel, null, false);
        // Inserted at index 0 and selected, so the chat panel becomes the first and visible tab.
        toolWindow.getContentManager().addContent(content, 0);
        toolWindow.getContentManager().setSelectedContent(content);
        // Makes the panel the content's disposer, tying the panel's lifetime to the content.
        content.setDisposer(newChatToolWindowPanel);
    }

    /**
     * Add jdk upgrade panel to toolwindow.
     *
     * @param project Project Information
     */
    public static synchronized void addJdkUpgradePanelToToolWindow(@NotNull Project project) {
        // synchronized serializes these checks, but registration itself is deferred with
        // invokeLater, so the existence check inside the lambda is what prevents a second window.
        if (!StringUtils.equals(CommonUtil.getIdeProductName(), JETBRAIN_PRODUCT_NAME)) {
            return;
        }

        // first, check if CodeSpirit tool window exists, if not, return
        ChatMessageManager.getInstance(project);
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("huawei.codespiritToolWindow");
        if (toolWindow == null) {
            return;
        }

        // second, check if support jdk upgrade feature, if not, return
        PolicyBundleResponse response = PolicyCenterService.getPolicyBundleResponse();
        // A missing policy response is handled the same way as the feature being unsupported.
        if (response == null) {
            return;
        }
        boolean supportJdkUpgrade = PolicyCenterService.supportJdkUpgrade(response);
        if (!supportJdkUpgrade) {
            return;
        }

        // add content to tool window
        ApplicationManager.getApplication().invokeLater(() -> {
            ToolWindowManager toolWindowManager = ToolWindowManager.getInstance(project);
            ToolWindow jdkUpgradeToolWindow = toolWindowManager.getToolWindow(
                "huawei.jdkupgradeToolWindow");
            if (jdkUpgradeToolWindow != null) {
                // the panel already exists, does not add again
                return;
            }
            // Registered on the right anchor; the false argument means its content cannot be
            // closed.
            jdkUpgradeToolWindow = toolWindowManager.registerToolWindow(
                "huawei.jdkupgradeToolWindow", false, ToolWindowAnchor.RIGHT);
            JPanel jdkUpgradePanel = createJdkUpgradeContentPanel(project);
            if (jdkUpgradePanel == null) {
                return;
            }
            ContentFactory contentFactory = ApplicationManager.getApplication().getService(ContentFactory.class);
            Content content = contentFactory.createContent(jdkUpgradePanel, null, false);
            jdkUpgradeToolWindow.getContentManager().addContent(content);
            jdkUpgradeToolWindow.setIcon(IconProvider.getJdkUpgradeIcon());
            jdkUpgradeToolWindow.setStripeTitle(I18nBundle.message("toolwindow.stripe.huawei.jdkupgradeToolWindow"));
        });
    }

    /**
     * create jdk upgrade content panel.
     *
     * @param project current project
     * @return jdk upgrade content panel
     */
    private static JPanel createJdkUpgradeContentPanel(Project project) {
        try {
            // Resolved by name at runtime, so no compile-time dependency on that class exists. A
            // missing class or method, or an exception inside the call, all end in null.
            final Class<?> winClass = Class.forName("com.huawei.java.upgrade.jcef.JDKUpgradeWindow");
            final Method getInstance = winClass.getMethod(
                    "getInstance", Project.class, String.class, String.class);
            // getInstance is static, hence the null target; it receives the project plus the
            // portal and backend URLs.
            final Object winInstance =
                    getInstance.invoke(null, project,
                            TsBotServiceUtil.getJdkUpgradePortalUrl(),
                            TsBotServiceUtil.getJdkUpgradeBackendUrl());
            final Method getPluginPageContent = winClass.getMethod("getPluginPageContent");
            return (JPanel) getPluginPageContent.invoke(winInstance);
        } catch (ClassNotFoundException
                 | NoSuchMethodException
                 | IllegalAccessException
                 | InvocationTargetException e) {
            log.info(" createJdkUpgradeContentPanel failed", e);
            return null;
        }
    }

    /**
     * Remove jdk upgrade panel of ToolWindow.
     *
     * @param project Project Information
     */
    public static synchronized void removeJdkUpgradePanelToToolWindow(@NotNull Project project) {
        // JDK升级窗口不存在时直接返回
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).
                getToolWindow("huawei.jdkupgradeToolWindow");
        if (toolWindow == null) {
            return;
        }
        // Unregisters the whole JDK upgrade tool window, not just its content.
        toolWindow.remove();
    }

    /**
     * judge toolWindow has jdk upgrade panel
     *
     * @param toolWindow current toolWindow
     * @return true has JDK Upgrade Panel
     */
    public static boolean hasJDKUpgradePanel(ToolWindow toolWindow) {
        // 判断JDK升级的Panel是否在ToolWindow里面
        ContentManager cm = toolWindow.getContentManager();
        // Matches by display name only, so any content titled JDK Upgrade counts.
        for (Content content : cm.getContents()) {
            if (JDK_UPGRADE_WINDOWS_DISPLAY_NAME.equals(content.getDisplayName())) {
                return true;
            }
        }
        return false;
    }
}
