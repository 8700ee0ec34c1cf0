/*
 * Builds the chat tool window content for one project. Without JCEF support it shows only a
 * notice, with a help link on internal builds, and stops there. Otherwise it shows a loading panel
 * with troubleshooting links, pushes the project path, creates the embedded browser panel for the
 * home page and installs listeners; showChatPanel later swaps the loading panel for the browser.
 * Editor selections are debounced on the Swing thread and may open a popup for the selected text.
 * Plugin and extension messages from the message bus are wrapped as widget transmission messages
 * and sent to the chat; a static project set keeps those subscriptions to one set per project.
 */
package com.huawei.snap.chat.ui;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.prompt.PromptProviderListener;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.UiUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.localcore.extension.ExtensionListener;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.jcefseries.browser.local.CefLocalBrowserPanel;
import com.huawei.snap.chat.jcefseries.browser.local.URLConstants;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.CommonMessage;
import com.huawei.snap.chat.settings.configurable.GeneralConfigurable;
import com.huawei.snap.chat.skills.scheduler.PushPathScheduler;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.JBColor;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.util.Alarm;
import com.intellij.util.net.HttpProxyConfigurable;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Tool window panel that owns the browser panel and releases it in dispose; DumbAware lets it show
 * while indexing.
 */
@Slf4j
public class ChatToolLocalWindowPanel extends SimpleToolWindowPanel implements Disposable, DumbAware {

    private static final long serialVersionUID = 8411158307295383898L;

    /**
     * PropertiesComponent key for the add-to-chat overlay switch; a selection popup is scheduled
     * only when the stored value equals CommonSwitchEnum.disable.value.
     */
    private static final String ADD_TO_CHAT_OVERLAY_SWITCH =
            "com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch";

    /**
     * Debounce delay for selection popups: each selection change cancels the pending request and
     * reschedules, so the popup appears only after 300 ms with no further selection change.
     */
    private static final int DELAY_MILLIS = 300;

    /**
     * Runs goToPopupUi on the Swing thread, so the popup is shown from the event dispatch thread.
     */
    private final Alarm mySelectionAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);

    private JPanel contentPanel;

    private JPanel loadingPanel;

    private Project myProject;

    /**
     * Static set shared by every panel; a project in it already has its message-bus subscriptions,
     * and it is removed again when the project is disposed.
     */
    private static final Set<Project> projectSet = new HashSet<>();

    /**
     * Set only on the JCEF-supported path, since the constructor returns early otherwise; dispose
     * checks it for null.
     */
    private CefLocalBrowserPanel cefBrowserPanel;

    /**
     * Constructor
     *
     * @param project project
     */
    public ChatToolLocalWindowPanel(@NotNull Project project) {
        // Vertical panel without a border.
        super(true, true);
        this.myProject = project;
        contentPanel = new JPanel();
        // Unsupported path: only a notice label is shown, with no loading panel, no browser panel
        // and no listeners.
        if (!JBCefApp.isSupported()) {
            if (VersionUtil.isInternal()) {
                JLabel notSupportLabel = new JLabel(
                        I18nBundle.message("jcef.not.support.internal.msg"), SwingConstants.CENTER);
                notSupportLabel.setForeground(JBColor.BLUE);
                notSupportLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        try {
                            BrowserUtil.browse(new URI(TsBotServiceUtil.getJcefNotSupportHelpUrl()));
                        } catch (URISyntaxException ex) {
                            log.warn("Open help document failed, {}", ex.getMessage());
                        }
                    }
                });
                contentPanel.add(notSupportLabel);
            } else {
                contentPanel.add(new JLabel(I18nBundle.message("jcef.not.support.msg"), SwingConstants.CENTER));
            }
            setContent(contentPanel);
            return;
        }

        // Line border 1 px on top, 3 px on the left, and 1 px on the bottom and right.
        contentPanel.setBorder(JBUI.Borders.customLine(JBColor.border(), 1,
                3, 1, 1));
        contentPanel.setLayout(new BorderLayout());
        // The loading panel is placed first, so something shows while the browser starts;
        // initPanel may replace it at once, and listeners are added last, after the browser panel
        // exists.
        initLoadingPanel(project);
        contentPanel.add(loadingPanel, BorderLayout.CENTER);
        initPanel(project);
        setContent(contentPanel);
        addListener();
    }

    /**
     * Creates a new scheduler on each call and pushes this project's path to it.
     */
    private void pushPathToKernel(Project project) {
        PushPathScheduler pushPathScheduler = new PushPathScheduler();
        pushPathScheduler.pushPath(project);
    }

    /**
     * When the open agent is off, the persisted init flags are first updated from the open
     * projects. The path is then pushed, this project's base path is stored in the flag map as
     * false, and the browser panel is created for the home page. When loading is not done in
     * Swing, the browser component is added at once without a constraint, which in BorderLayout
     * means CENTER and replaces the loading panel in that region.
     */
    final void initPanel(@NotNull Project project) {
        if (!CodeAgentKernelService.getInstance(project).isEnableOpenAgent()) {
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            log.info("The current project has been initialized, projectBasePath={}, CodeElfPersistentState "
                    + "message {}, openProjects {}", project.getBasePath(),
                    CodeElfPersistentState.getInstance().getProjectInitFlag().keySet(), openProjects);
            CodeElfPersistentState.getInstance().updateProjectInitFlag(openProjects);
        }
        pushPathToKernel(project);
        log.debug("basePath: {}", project.getBasePath());
        CodeElfPersistentState.getInstance().getProjectInitFlag().put(project.getBasePath(), false);
        cefBrowserPanel = new CefLocalBrowserPanel(myProject, URLConstants.HOME_PAGE);
        if (!ChatMessageUtil.useLoadingBySwing()) {
            contentPanel.add(cefBrowserPanel.getJbCefBrowser().getComponent());
        }
    }

    /**
     * Builds a notice made of several localized label fragments in one zero-gap flow row, so they
     * read as one sentence. Only the refresh fragment is clickable, and it rebuilds the chat tool
     * window on the EDT. The row goes into a vertical box with leading glue, which is then added
     * to contentPanel.
     */
    private void initAgentForbiddenPanel(@NotNull Project project) {
        JLabel reminderLabel;
        JLabel multipleLabel;
        JLabel toLabel;
        JLabel recommendLabel;
        JLabel closeLabel;
        JLabel refreshLabel;
        JLabel retryLabel;
        reminderLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.reminder"));
        reminderLabel.setAlignmentX(0.5f);
        multipleLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.multiple"));
        multipleLabel.setAlignmentX(0.5f);
        toLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.to"));
        toLabel.setAlignmentX(0.5f);
        recommendLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.recommend"));
        recommendLabel.setAlignmentX(0.5f);
        closeLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.close"));
        closeLabel.setAlignmentX(0.5f);
        refreshLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.refresh"));
        refreshLabel.setAlignmentX(0.5f);
        // The click handler wraps the rebuild in UiUtils.invokeOnEdt so it runs on the event
        // dispatch thread.
        addMouseListenerToLabel(refreshLabel, e -> UiUtils.invokeOnEdt(() -> {
            ToolWindowUtils.refreshChatToolWindow(project);
        }));
        retryLabel = new JLabel(I18nBundle.message("jcef.kernel.window.restrict.retry"));
        retryLabel.setAlignmentX(0.5f);

        JPanel refreshPanel = new JPanel();
        refreshPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        refreshPanel.add(reminderLabel);
        refreshPanel.add(multipleLabel);
        refreshPanel.add(toLabel);
        refreshPanel.add(recommendLabel);
        refreshPanel.add(closeLabel);
        refreshPanel.add(refreshLabel);
        refreshPanel.add(retryLabel);
        Box verticalBox = Box.createVerticalBox();
        verticalBox.add(Box.createVerticalGlue());
        verticalBox.add(refreshPanel);
        contentPanel.add(verticalBox);
    }

    /**
     * Stacks glue, a 20 px strut, the animated loading label, an optional troubleshooting panel
     * and glue again; the glue above and below keeps the content vertically centred.
     */
    private void initLoadingPanel(@NotNull Project project) {
        loadingPanel = new JPanel();
        loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.Y_AXIS));
        JLabel loadingLabel = new JLabel(
            I18nBundle.message("jcef.loading.msg"), new AnimatedIcon.Default(), SwingConstants.CENTER);
        loadingLabel.setAlignmentX(0.5f);
        Box verticalBox = Box.createVerticalBox();
        verticalBox.add(Box.createVerticalGlue());
        verticalBox.add(Box.createVerticalStrut(20));
        verticalBox.add(loadingLabel);
        // The troubleshooting panel is skipped when PluginInfoUtils.isDevEcoVersion() is true.
        if (!PluginInfoUtils.isDevEcoVersion()) {
            JPanel jcefMsgPanel;
            // The out-of-process message replaces the general hints whenever
            // restrictByOutOfProcessEnabled holds.
            if (restrictByOutOfProcessEnabled()) {
                jcefMsgPanel = initJcefMsgPanelForOutOfProcess(project);
            } else {
                jcefMsgPanel = initJcefMsgPanel(project);
            }
            verticalBox.add(jcefMsgPanel);
        }
        verticalBox.add(Box.createVerticalGlue());
        loadingPanel.add(verticalBox);
        contentPanel.add(loadingPanel, BorderLayout.CENTER);
    }

    /**
     * Clicking the link turns the persisted out-of-process switch off and posts a notification
     * whose action restarts the IDE. The panel shown stays the same until that restart.
     */
    private static JPanel initJcefMsgPanelForOutOfProcess(@NotNull Project project) {
        JPanel jcefMesPanel = new JPanel();
        JLabel frontPartLabel = new JLabel(I18nBundle.message("jcef.loading.error.high.version.msg"));
        jcefMesPanel.add(frontPartLabel);
        JLabel buttonLabel = new JLabel(I18nBundle.message("jcef.loading.error.high.version.button", 0));
        addMouseListenerToLabel(buttonLabel, e -> {
            CodeElfPersistentState.getInstance().setOutOfProcessSwitch(false);
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("jcef.registry.change.info.restart"),
                new NotificationAction(I18nBundle.message("notify.restart.title")) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        CommonUtil.restartIde();
                    }
                });
        });
        jcefMesPanel.add(buttonLabel);
        return jcefMesPanel;
    }

    @NotNull
    private static JPanel initJcefMsgPanel(@NotNull Project project) {
        JPanel jcefMesPanel = new JPanel();
        // 20 px padding on top, left and right, and none at the bottom.
        jcefMesPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 20));
        jcefMesPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JPanel refreshPanel = new JPanel();
        refreshPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JLabel frontPartLabel = new JLabel(
                I18nBundle.message("jcef.loading.error.front.part.msg"), SwingConstants.CENTER);
        JLabel refreshLabel = new JLabel(
                I18nBundle.message("jcef.loading.error.refresh.msg"), SwingConstants.CENTER);
        addMouseListenerToLabel(refreshLabel, e -> UiUtils.invokeOnEdt(() -> {
            ToolWindowUtils.refreshChatToolWindow(project);
        }));
        refreshPanel.add(frontPartLabel);
        refreshPanel.add(refreshLabel);
        jcefMesPanel.add(refreshPanel);
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JLabel modifyMsgLabel = new JLabel(
                I18nBundle.message("jcef.loading.error.or.modify.msg"), SwingConstants.CENTER);
        settingsPanel.add(modifyMsgLabel);

        JLabel proxyMsgLabel = new JLabel(
                I18nBundle.message("jcef.loading.error.proxy.msg"), SwingConstants.CENTER);
        settingsPanel.add(proxyMsgLabel);
        settingsPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.comma.msg"),
                SwingConstants.CENTER));
        addListenerToOpenSetting(project, proxyMsgLabel, HttpProxyConfigurable.class);

        JLabel sandboxMsgLabel = new JLabel(
                I18nBundle.message("jcef.loading.error.sandbox.msg"), SwingConstants.CENTER);
        settingsPanel.add(sandboxMsgLabel);
        settingsPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.or.msg"), SwingConstants.CENTER));
        addListenerToOpenSetting(project, sandboxMsgLabel, GeneralConfigurable.class);

        JLabel gpuMsgLabel = new JLabel(
                I18nBundle.message("jcef.loading.error.GPU.msg"), SwingConstants.CENTER);
        settingsPanel.add(gpuMsgLabel);
        settingsPanel.add(new JLabel(I18nBundle.message("jcef.loading.error.resolve.msg"),
                SwingConstants.CENTER));
        addListenerToOpenSetting(project, gpuMsgLabel, GeneralConfigurable.class);
        jcefMesPanel.add(settingsPanel);
        return jcefMesPanel;
    }

    /**
     * Makes the label a link that opens the settings dialog at the given configurable.
     * invokeLaterIfNeeded runs at once when already on the EDT, where mouse clicks arrive.
     */
    private static void addListenerToOpenSetting(@NotNull Project project, JLabel label, Class configurableClass) {
        addMouseListenerToLabel(label, e -> UIUtil.invokeLaterIfNeeded(() -> {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, configurableClass);
        }));
    }

    /**
     * Styles the label as a link: blue text, a hand cursor while hovered, and the default cursor
     * again on exit. Each click passes its event to the consumer.
     */
    private static void addMouseListenerToLabel(JLabel label, Consumer<MouseEvent> onMouseClicked) {
        label.setForeground(JBColor.BLUE);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onMouseClicked.accept(e);
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
    }

    // The out-of-process switch is only honoured on major versions 251 to 253
    private static boolean restrictByOutOfProcessEnabled() {
        int majorIntelliJIDEAVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (majorIntelliJIDEAVersion != 251 && majorIntelliJIDEAVersion != 252 && majorIntelliJIDEAVersion != 253) {
            return false;
        }
        // Within that range the persisted switch decides. For example, 252 with the switch on
        // gives true, while 242 gives false whatever the switch holds.
        return CodeElfPersistentState.getInstance().getOutOfProcessSwitch();
    }

    /**
     * Swaps the loading panel for the browser component. It relies on cefBrowserPanel, which only
     * the JCEF-supported constructor path creates.
     */
    public void showChatPanel() {
        // While restricted, the loading panel and its out-of-process message stay visible.
        if (restrictByOutOfProcessEnabled()) {
            return;
        }
        contentPanel.remove(loadingPanel);
        contentPanel.add(cefBrowserPanel.getJbCefBrowser().getComponent());
        // updateUI forces the swapped children to be laid out and repainted.
        contentPanel.updateUI();
    }

    /**
     * The multicaster reports selections from every editor, so events from non-file editors,
     * invalid projects or another project's editor are dropped.
     */
    private void goToPopupUi(SelectionEvent event) {
        Editor editor = event.getEditor();

        if (!EditorUtil.isRealFileEditor(editor)) {
            return;
        }

        Project project = editor.getProject();

        if (ProjectUtils.isInvalidProject(project) || project != myProject) {
            return;
        }

        TextDetail textDetail = SelectUtil.getSelectedTextDetail(editor);
        // No selection means any open popup is closed.
        if (textDetail == null) {
            PopupUiManager.getInstance().closeEditorPopupUi();
        } else {
            PopupUiManager popupUiManager = PopupUiManager.getInstance();
            boolean isFromFormatSelection = popupUiManager.isFromFormatSelection();
            // A one-shot flag: a selection caused by formatting clears the flag and shows no
            // popup, and later selections behave normally.
            if (isFromFormatSelection) {
                popupUiManager.setFromFormatSelection(false);
                return;
            }
            popupUiManager.show(editor, textDetail);
        }
    }

    /**
     * The selection listener is registered with this panel as its parent disposable, so it is
     * removed when the panel is disposed. The message-bus part runs once per project.
     */
    private void addListener() {
        if (PopupUiManager.isPopupUiSupported()) {
            EditorEventMulticaster eventMulticaster = EditorFactory.getInstance().getEventMulticaster();
            eventMulticaster.addSelectionListener(new SelectionListener() {
                @Override
                public void selectionChanged(@NotNull SelectionEvent event) {
                    // The switch is read on every event, so changing the setting takes effect
                    // without reopening the window.
                    if (CommonSwitchEnum.disable.value.equals(
                            PropertiesComponent.getInstance().getValue(ADD_TO_CHAT_OVERLAY_SWITCH))) {
                        mySelectionAlarm.cancelAllRequests();
                        mySelectionAlarm.addRequest(() -> ChatToolLocalWindowPanel.this.goToPopupUi(event), DELAY_MILLIS);
                    }
                }
            }, this);
        }
        // A second panel for the same project, such as one from a tool window refresh, skips the
        // bus subscriptions while the project is still registered.
        if (projectSet.contains(myProject)) {
            return;
        }
        projectSet.add(myProject);
        // A captured local, so the disposer removes the same project this call added.
        Project registeredProject = myProject;
        // Runs when the project is disposed, so a reopened project subscribes again.
        Disposer.register(myProject, () -> projectSet.remove(registeredProject));
        // Prompt messages are wrapped as WIDGET_TRANSMISSION_MESSAGE with the raw message as the
        // value, serialized with fastjson, and sent through this panel's project chat manager.
        myProject.getMessageBus().connect().subscribe(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET,
                new PromptProviderListener() {
                    @Override
                    public void onMessageFromPlugin(String pluginId, String message) {
                        log.info("Prompt Service - receive message from: " + pluginId + ", message=" + message);
                        CommonMessage widgetMessage = new CommonMessage();
                        widgetMessage.setType(ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType());
                        widgetMessage.setValue(message);
                        ChatMessageManager.getInstance(myProject)
                            .sendChatMessage(JSONObject.toJSONString(widgetMessage), false, false);
                    }
                }
        );
        // Extension messages take the same path as prompt messages, using this panel's project.
        myProject.getMessageBus().connect().subscribe(ExtensionListener.TOPIC_PLUGIN_TO_WIDGET, new ExtensionListener() {
            @Override
            public void onMessageFromPlugin(String extensionId, String message) {
                log.info("[ExtensionService] Receive message from: " + extensionId + " with context: " + message);
                CommonMessage widgetMessage = new CommonMessage();
                widgetMessage.setType(ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType());
                widgetMessage.setValue(message);
                ChatMessageManager.getInstance(myProject)
                    .sendChatMessage(JSONObject.toJSONString(widgetMessage), false, false);
            }
        });
        // This listener overrides the variant that carries a project, and sends through the chat
        // manager of that project instead of myProject.
        myProject.getMessageBus().connect().subscribe(PromptProviderListener.TOPIC_PLUGIN_TO_WIDGET,
                new PromptProviderListener() {
                    @Override
                    public void onMessageFromPlugin(String pluginId, String message, Project project) {
                        log.info("Prompt Service - receive message from: " + pluginId + ", message=" + message);
                        CommonMessage widgetMessage = new CommonMessage();
                        widgetMessage.setType(ChatMessageGetType.WIDGET_TRANSMISSION_MESSAGE.getType());
                        widgetMessage.setValue(message);
                        ChatMessageManager.getInstance(project)
                            .sendChatMessage(JSONObject.toJSONString(widgetMessage), false, false);
                    }
                }
        );
    }

    @Override
    public void dispose() {
        // Only the browser panel needs explicit release here; the selection listener goes with
        // this disposable.
        log.info("[Snap ChatToolWebWindowPanel] [dispose] JCEF dispose.");
        if (cefBrowserPanel != null) {
            cefBrowserPanel.dispose();
        }
    }
}
