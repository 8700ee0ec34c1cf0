/*
 * Builds the plugin's general settings page and moves values between its Swing controls and
 * CodeElfPersistentState. The constructor lays out titled sections with FormBuilder. Each init
 * method creates its controls in static fields and loads most of them from stored state, and
 * several sections are added only when version or platform checks pass. isModified, apply and
 * reset form the public cycle: apply writes the controls back to state and passes changes on to
 * open projects as chat messages or restart notifications. Methods that touch optional controls
 * repeat the build-time checks so they skip controls that were never created.
 */
package com.huawei.snap.chat.settings.panel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.service.ToolkitService;
import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.ChooseLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.LogLevel;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.gutter.GutterMenuProvider;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.PluginConfigChange;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.intellij.icons.AllIcons;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dispose is empty, so nothing is released here. The components stay reachable through the static
 * fields after the page is closed.
 */
public class GeneralSettingPanel implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(GeneralSettingPanel.class);

    /**
     * Set at the end of every constructor call, so a later instance replaces the panel that
     * getRootPanel returns for all instances.
     */
    private static JPanel rootPanel;

    public static final String CODE_EXPLAIN = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain";
    public static final String GENERATE_COMMENT = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment";
    public static final String CODE_DBUG = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug";
    public static final String UT_GENERATE = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration";
    public static final String CODE_OPTIMIZE = "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize";

    /**
     * The selected index of this box, not the enum value, is what applyLangSwitch stores as
     * langSwitchFlag.
     */
    private static ComboBox<ChooseLangOptions> langOptionsComboBox;

    /**
     * Exists only when VersionUtil.enableChatPreferredLanguage() was true at construction, hence
     * the null checks in every method that reads it.
     */
    private static ComboBox<ChatLangOptions> chatLangOptionsComboBox;

    /**
     * Created only when VersionUtil.enableCodeInterpreter() is true; each method that uses it
     * checks that flag again first.
     */
    private static JCheckBox codeInterpreterCheckBox;
    private static JCheckBox reasoningProcessCheckBox;

    private static ComboBox<Integer> fontSizeComboBox;
    /**
     * Null unless VersionUtil.isLogEnabled() is true; the log-level methods guard on the same flag
     * before touching it.
     */
    private static ComboBox<LogLevel> logLevelOptionsComboBox;
    /**
     * The JCEF boxes are not created on DevEco builds, because initOffScreenConfig returns before
     * building them.
     */
    private static JCheckBox jcefCheckBox;
    private static JCheckBox jcefOsrCheckBox;
    private static JCheckBox jcefCodeMateOsrCheckBox;
    private static JCheckBox jcefGPUCheckBox;
    /**
     * Created only when the IDE major version is above 223 and the build is not DevEco; every use
     * repeats those tests.
     */
    private static JCheckBox jcefSandBoxCheckBox;

    /**
     * These are the only font sizes the combo box offers; applyFontSize stores whichever one is
     * selected.
     */
    private static final Integer[] FONT_SIZE_OPTIONS = new Integer[] {12, 13, 14, 15, 16};

    // Allow alphanumeric, underscore, and hyphen, maximum 14 characters
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[\\w-]{0,14}$");
    // Username length and format validation logic
    private static BiFunction<Object, JComponent, ValidationInfo> validationInfoProducer = (value, component) ->
            value != null && !StringUtil.isEmpty(value.toString()) && !USERNAME_PATTERN.matcher(value.toString()).matches()
                    ? new ValidationInfo(I18nBundle.message("userinfo.username.invalid.info"), component)
                    : null;

    /**
     * Null when GutterMenuProvider.isSupported() is false; the gutter apply, reset and modified
     * helpers treat null as nothing to do.
     */
    private static GutterIconConfigurationPanel gutterIconConfigurationPanel;

    /**
     * All four beta boxes are created and loaded even when they are not added to the form. This
     * lets the beta compare, apply and reset methods use them without null checks; a hidden box
     * keeps its loaded value.
     */
    private static JCheckBox betaCodeDebugCheckBox;
    private static JCheckBox betaCodeOptimizeCheckBox;
    private static JCheckBox betaUtFixCheckBox;
    private static JCheckBox betaHarmonyCheckBox;

    /**
     * Created eagerly, so the HCS file path calls in apply, reset and isFilePathModified always
     * have a field, even when the path row is not shown.
     */
    private static JBTextField filePathField = new JBTextField();

    /**
     * The order of the init calls sets the order of the sections on the page. The calls must
     * finish before rootPanel is taken from the builder.
     */
    public GeneralSettingPanel() {
        FormBuilder formBuilder = FormBuilder.createFormBuilder();

        // Initialize all UI components
        initChatFontSizePanel(formBuilder);
        if (VersionUtil.enableCodeInterpreter()) {
            initCodeInterpreterSwitch(formBuilder);
        }
        initReasoningProcessSwitch(formBuilder);
        initLangSwitch(formBuilder);
        
        if (VersionUtil.enableChatPreferredLanguage()) {
            initChatLangSwitch(formBuilder);
        }
        
        
        initGutterSettings(formBuilder);
        initLogLevelSetting(formBuilder);
        initOffScreenConfig(formBuilder);
        initBetaSettingsUI(formBuilder);
        if (isSupportSingleLogin()) {
            initUserDefinePathSetting(formBuilder);
        }
        // The empty panel takes up the leftover vertical space so the sections sit at the top of
        // the page.
        formBuilder.addComponentFillVertically(new JPanel(), 0);

        rootPanel = formBuilder.getPanel();
    }

    /**
     * Parses the window config JSON and returns true only on HCS builds whose config holds
     * isSupportSingleLogin as true. A missing key yields null, which the Objects.isNull check
     * turns into false.
     */
    private boolean isSupportSingleLogin() {
        String windowMateConfig = VersionUtil.getWindowMateConfig();
        JSONObject jsonObject = JSON.parseObject(windowMateConfig);
        Boolean isSupportSingleLogin = jsonObject.getBoolean("isSupportSingleLogin");
        return VersionUtil.isHcs() && !Objects.isNull(isSupportSingleLogin) && isSupportSingleLogin;
    }

    private void initOffScreenConfig(FormBuilder formBuilder) {
        // On DevEco builds no off-screen section and no JCEF boxes exist. isJcefModified,
        // applyJcefConfigAndRestart and resetJcefConfig return early on this same check.
        if (PluginInfoUtils.isDevEcoVersion()) {
            return;
        }

        // Each JCEF box shows a registry key as its text and starts from the matching switch held
        // in CodeElfPersistentState.
        jcefCheckBox = initJcefCheckBox("ide.browser.jcef.enabled", CodeElfPersistentState.getInstance().isRegistryJcefSwitch());
        JLabel jcefHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef"));

        jcefOsrCheckBox = initJcefCheckBox("ide.browser.jcef.osr.enabled", CodeElfPersistentState.getInstance().isRegistryJcefOsrSwitch());
        JLabel jcefOsrHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef.osr", RegistryUtils.getOsrKeyText()));

        // The box text and its tooltip argument both come from RegistryUtils.getOsrKeyText().
        jcefCodeMateOsrCheckBox = initJcefCheckBox(RegistryUtils.getOsrKeyText(), CodeElfPersistentState.getInstance().isRegistryJcefCodeMateOsrSwitch());
        JLabel jcefCodeMateOsrHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef.osr", RegistryUtils.getOsrKeyText()));

        jcefGPUCheckBox = initJcefCheckBox("ide.browser.jcef.gpu.disable", CodeElfPersistentState.getInstance().isRegistryJcefGPUSwitch());
        JLabel jcefGPUHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef.gpu"));

        JLabel offScreenHelpLabel = new JLabel(I18nBundle.message("off.screen.rendering.help.1"));
        offScreenHelpLabel.setForeground(JBColor.GRAY);
        offScreenHelpLabel.setBorder(JBUI.Borders.emptyLeft(20));

        // The off-screen section holds a title, a grey hint, then the four boxes, each paired with
        // its help icon at a 5 pixel top gap.
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("off.screen.rendering.title")), 5)
                .addComponent(offScreenHelpLabel)
                .addLabeledComponent(jcefCheckBox, jcefHelpLabel, 5)
                .addLabeledComponent(jcefOsrCheckBox, jcefOsrHelpLabel, 5)
                .addLabeledComponent(jcefCodeMateOsrCheckBox, jcefCodeMateOsrHelpLabel, 5)
                .addLabeledComponent(jcefGPUCheckBox, jcefGPUHelpLabel, 5);
        // The sandbox option is only offered on IDE versions above 223
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            // isModified and resetJcefConfig repeat this version test before reading the sandbox
            // box, because below 224 it is never assigned.
            jcefSandBoxCheckBox = initJcefCheckBox("ide.browser.jcef.sandbox.enable", CodeElfPersistentState.getInstance().isRegistryJcefSandBoxSwitch());
            JLabel jcefSandBoxHelpLabel = initHelpTip(I18nBundle.message("ide.browser.jcef.sandbox"));
            formBuilder.addLabeledComponent(jcefSandBoxCheckBox, jcefSandBoxHelpLabel, 5);
        }
        JLabel help2 = new JLabel(I18nBundle.message("off.screen.rendering.help.2"));
        help2.setForeground(JBColor.GRAY);
        help2.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(help2);

        // The jcef_cache directory sits next to the log directory
        try {
            // For a system path S this gives S/log. The parent of that is S again, so the label
            // shows S/jcef_cache.
            Path logPath = Paths.get(PathManager.getSystemPath(), "log");
            Path jcefCache = logPath.getParent().resolve("jcef_cache");
            String jcefCachePath = jcefCache.toString();

            JLabel help2More = new JLabel(I18nBundle.message("off.screen.rendering.help.2.more", jcefCachePath));
            help2More.setForeground(JBColor.GRAY);
            help2More.setBorder(JBUI.Borders.emptyLeft(20));
            formBuilder.addComponent(help2More);
        } catch (Exception e) {
            // A failure here only drops the extra hint label; the rows above are already added and
            // help3 is still added below.
            log.warn("Failed to get the path of jcef_cache. e={}", e.getMessage());
        }

        JLabel help3 = new JLabel(I18nBundle.message("off.screen.rendering.help.3"));
        help3.setForeground(JBColor.GRAY);
        help3.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(help3);
    }

    @NotNull
    private static JLabel initHelpTip(String tooltip) {
        // Returns a label showing only the context-help icon, with the explanation carried in its
        // tooltip.
        JLabel jcefHelpLabel = new JLabel(AllIcons.General.ContextHelp);
        jcefHelpLabel.setHorizontalAlignment(SwingConstants.LEFT);
        jcefHelpLabel.setToolTipText(tooltip);
        return jcefHelpLabel;
    }

    /**
     * The first argument becomes the visible box text and the second sets the initial selection.
     * Every JCEF box is built here with the same 20 pixel left indent.
     */
    private static JCheckBox initJcefCheckBox(String text, boolean registryJcefCodeMateOsrSwitch) {
        JCheckBox checkBox = new JCheckBox(text);
        checkBox.setBorder(JBUI.Borders.emptyLeft(20));
        checkBox.setSelected(registryJcefCodeMateOsrSwitch);
        return checkBox;
    }

    private void initChatFontSizePanel(FormBuilder formBuilder) {
        fontSizeComboBox = new ComboBox<>(FONT_SIZE_OPTIONS);
        fontSizeComboBox.setPreferredSize(new Dimension(100, 30));
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("chat.settings.font.size.title"));
        label.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("chat.settings.title")), 5)
                .addLabeledComponent(label, fontSizeComboBox);
        // The stored size is selected after the box is added, by matching the Integer item against
        // the int value from state.
        fontSizeComboBox.setSelectedItem(CodeElfPersistentState.getInstance().fontSize);
    }

    private void initCodeInterpreterSwitch(FormBuilder formBuilder) {
        // Left unselected here; initCodeInterpreter, called from reset, loads the stored switch
        // into it.
        codeInterpreterCheckBox = new JCheckBox(I18nBundle.message("chat.code.interpreter.label.text"));
        codeInterpreterCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(codeInterpreterCheckBox, 5);
    }

    private void initReasoningProcessSwitch(FormBuilder formBuilder) {
        // Left unselected here; reset loads reasoningProcessSwitch into it.
        reasoningProcessCheckBox = new JCheckBox(I18nBundle.message("chat.reasoning.process.label.text"));
        reasoningProcessCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(reasoningProcessCheckBox, 5);
    }

    private void initLangSwitch(FormBuilder formBuilder) {
        langOptionsComboBox = new ComboBox<>(ChooseLangOptions.values());
        langOptionsComboBox.setPreferredSize(new Dimension(100, 30));
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("language.switch.title"));
        label.setBorder(JBUI.Borders.emptyLeft(20));
        JLabel descriptionLabel = new JLabel(I18nBundle.message("display.language.switch.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("language.switch.description")), 5)
                .addLabeledComponent(label, langOptionsComboBox)
                .addComponent(descriptionLabel);
        // Loads the stored flag into the box only after the row has been added to the builder.
        initLangOptionsComboBox();
    }

    private void initChatLangSwitch( FormBuilder formBuilder ) {
        chatLangOptionsComboBox = new ComboBox<>(ChatLangOptions.getChatLangOptions());
        chatLangOptionsComboBox.setPreferredSize(new Dimension(100, 30));
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("chat.language.switch.title"));
        label.setBorder(JBUI.Borders.emptyLeft(20));
        JLabel descriptionLabel = new JLabel(I18nBundle.message("chat.language.switch.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addLabeledComponent(label, chatLangOptionsComboBox)
                .addComponent(descriptionLabel);
        // Converts the stored locale string to the option to select; reset does the same through
        // initChatLangOptions.
        chatLangOptionsComboBox.setSelectedItem(ChatLangOptions.fromLocale(CodeElfPersistentState.getInstance().chatLangSwitchFlag));
    }

    private void initGutterSettings(FormBuilder formBuilder) {
        // When the gutter menu is unsupported, gutterIconConfigurationPanel stays null and the
        // gutter helpers do nothing.
        if (!GutterMenuProvider.isSupported()) {
            return;
        }
        gutterIconConfigurationPanel = new GutterIconConfigurationPanel();
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("gutter.icon.settings")), 5)
                .addComponent(gutterIconConfigurationPanel.getComponent());
    }

    private void initBetaSettingsUI(FormBuilder formBuilder) {
        JLabel descriptionLabel = new JLabel(I18nBundle.message("beta.feature.settings.description"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));
        betaCodeDebugCheckBox = new JCheckBox(I18nBundle.message("beta.code.debug.enable"));
        betaCodeDebugCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        betaCodeOptimizeCheckBox = new JCheckBox(I18nBundle.message("beta.code.optimize.enable"));
        betaCodeOptimizeCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        betaUtFixCheckBox = new JCheckBox(I18nBundle.message("beta.ut.fix.enable"));
        betaUtFixCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        betaHarmonyCheckBox = new JCheckBox(I18nBundle.message("beta.harmony.enable"));
        betaHarmonyCheckBox.setBorder(JBUI.Borders.emptyLeft(20));
        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("beta.feature.settings")), 5)
                .addComponent(descriptionLabel);
        // Each beta box is added only when its feature check passes. The box still exists either
        // way, so the beta methods can read it.
        if (DebugCodeAction.isSupport()) {
            formBuilder.addComponent(betaCodeDebugCheckBox, 5);
        }
        // Code optimization is offered on HC builds and on anything that is not a DevEco build
        if ((!VersionUtil.isHc() && !PluginInfoUtils.isDevEcoVersion()) || (VersionUtil.isHc())) {
            formBuilder.addComponent(betaCodeOptimizeCheckBox, 5);
        }
        if (PluginInfoUtils.isIDEAVersion()) {
            formBuilder.addComponent(betaUtFixCheckBox, 5);
        }
        if (PluginInfoUtils.supportHarmony()) {
            formBuilder.addComponent(betaHarmonyCheckBox, 5);
        }
        // Loads all four beta boxes from state, including those left off the form.
        initBetaSettings();
    }

    private void initBetaSettings() {
        betaCodeDebugCheckBox.setSelected(CodeElfPersistentState.getInstance().betaCodeDebugSwitch);
        betaCodeOptimizeCheckBox.setSelected(CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch);
        betaUtFixCheckBox.setSelected(CodeElfPersistentState.getInstance().betaUtFixSwitch);
        betaHarmonyCheckBox.setSelected(CodeElfPersistentState.getInstance().betaHarmonySwitch);
    }

    /**
     * True as soon as any of the four boxes differs from its stored switch. A box not on the form
     * cannot be toggled, so it only differs if state changed since the last load.
     */
    private boolean isBetaSettingsModified() {
        return betaCodeDebugCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaCodeDebugSwitch
                || betaCodeOptimizeCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch
                || betaUtFixCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaUtFixSwitch
                || betaHarmonyCheckBox.isSelected() != CodeElfPersistentState.getInstance().betaHarmonySwitch;
    }

    /**
     * Writes all four switches on every apply, whether or not each box is shown or changed.
     */
    private void applyBetaSettings() {
        CodeElfPersistentState.getInstance().betaCodeDebugSwitch = betaCodeDebugCheckBox.isSelected();
        CodeElfPersistentState.getInstance().betaCodeOptimizeSwitch = betaCodeOptimizeCheckBox.isSelected();
        CodeElfPersistentState.getInstance().betaUtFixSwitch = betaUtFixCheckBox.isSelected();
        CodeElfPersistentState.getInstance().betaHarmonySwitch = betaHarmonyCheckBox.isSelected();
    }

    private void applyGutterSettings() {
        if (gutterIconConfigurationPanel != null) {
            gutterIconConfigurationPanel.apply();
        }
    }

    /**
     * Stores the reasoning switch first, because getPluginConfigChange reads it back from state.
     * The resulting CHANGE_PLUGIN_CONFIG_STATUS message carries the config as a JSON string in its
     * value and goes to each open project on every apply, changed or not.
     */
    private void applyPluginConfigSetting() {
        CodeElfPersistentState.getInstance().reasoningProcessSwitch = reasoningProcessCheckBox.isSelected();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.CHANGE_PLUGIN_CONFIG_STATUS.getType());
        chatMessage.setValue(JSON.toJSONString(getPluginConfigChange()));
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : openProjects) {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    private PluginConfigChange getPluginConfigChange() {
        PluginConfigChange pluginConfigChange = new PluginConfigChange();
        // The flag comes from state rather than the check box, so it reflects what
        // applyPluginConfigSetting just stored.
        pluginConfigChange.setNeedCollapseThinkingProcess(CodeElfPersistentState.getInstance().reasoningProcessSwitch);
        return pluginConfigChange;
    }

    private boolean isGutterSettingsModified() {
        // An absent gutter panel counts as unmodified.
        return gutterIconConfigurationPanel != null && gutterIconConfigurationPanel.isModified();
    }

    private void resetGutterSettings() {
        if (gutterIconConfigurationPanel != null) {
            gutterIconConfigurationPanel.reset();
        }
    }

    /**
     * Maps the stored flag to a selection: 1 selects Chinese, 2 selects English, and any other
     * value, including 0, selects Auto.
     */
    private void initLangOptionsComboBox() {
        int langSwitchFlag = CodeElfPersistentState.getInstance().langSwitchFlag;
        if (langSwitchFlag == 1) {
            langOptionsComboBox.setSelectedItem(ChooseLangOptions.Chinese);
        } else if (langSwitchFlag == 2) {
            langOptionsComboBox.setSelectedItem(ChooseLangOptions.English);
        } else {
            langOptionsComboBox.setSelectedItem(ChooseLangOptions.Auto);
        }
    }

    /**
     * Compares the stored flag with the selected index; when they differ it stores the index and
     * posts a restart notice to each open project. For example, a stored 2 with index 1 selected
     * stores 1 and notifies. With no open projects the flag still changes but no notice is shown.
     */
    private void applyLangSwitch() {
        if (CodeElfPersistentState.getInstance().langSwitchFlag != langOptionsComboBox.getSelectedIndex()) {
            CodeElfPersistentState.getInstance().langSwitchFlag = langOptionsComboBox.getSelectedIndex();
            NotificationAction action = new NotificationAction(I18nBundle.message("notify.restart.title")) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    // The IDE restarts only when the user clicks the notification action, not when
                    // the setting is applied.
                    CommonUtil.restartIde();
                }
            };
            for (Project project : ProjectManager.getInstance().getOpenProjects()) {
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("language.change.info.restart"), action);
            }
        }
    }

    private void applyChatLangSwitch() {
        // Returns early when the chat language row was never built or nothing is selected.
        if (Objects.isNull(chatLangOptionsComboBox) || Objects.isNull(chatLangOptionsComboBox.getSelectedItem())) {
            return;
        }

        ChatLangOptions chatLangChoose = (ChatLangOptions) chatLangOptionsComboBox.getSelectedItem();
        String language = chatLangChoose.getLocale();
        // The locale is stored even when it is blank; only a non-blank locale triggers the refresh
        // below.
        CodeElfPersistentState.getInstance().chatLangSwitchFlag = chatLangChoose.getLocale();

        if (StringUtils.isNotBlank(language)) {
            // Only the current project's agent kernel service is refreshed, not every open
            // project.
            Project currentProject = ProjectUtils.getCurrentProject();
            CodeAgentKernelService agentKernelService = CodeAgentKernelService.getInstance(currentProject);
            agentKernelService.refreshTokenAndLanguage(null);
        }
    }

    private void initChatLangOptions() {
        // Does nothing when the chat language row was not built.
        if (Objects.isNull(chatLangOptionsComboBox)) {
            return;
        }
        chatLangOptionsComboBox.setSelectedItem(ChatLangOptions.fromLocale(CodeElfPersistentState.getInstance().chatLangSwitchFlag));
    }

    private void applyFontSize() {
        // A null selection leaves the stored size and every open chat view unchanged.
        if (Objects.isNull(fontSizeComboBox.getSelectedItem())) {
            return;
        }
        int fontSize = (int) fontSizeComboBox.getSelectedItem();
        // For example, with 14 stored and 16 selected, 16 is stored and a FONT_SIZE_CHANGE message
        // with value 16 is sent. With 14 selected nothing is sent.
        if (CodeElfPersistentState.getInstance().fontSize != fontSize) {
            CodeElfPersistentState.getInstance().fontSize = fontSize;
            JSONObject chatMessage = new JSONObject();
            chatMessage.put("type", ChatMessagePostType.FONT_SIZE_CHANGE.getType());
            // The value is put as a number, so the JSON carries 16 rather than "16".
            chatMessage.put("value", CodeElfPersistentState.getInstance().fontSize);
            String jsonMessage = JSON.toJSONString(chatMessage);
            Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
            for (Project project : openProjects) {
                ChatMessageManager.getInstance(project).sendChatMessage(jsonMessage, false, false);
                // Each project's chat panel and inline chat both receive the same JSON string.
                InlineChatService.getInstance(project).postRawMessage(jsonMessage);
            }
        }
    }

    private void initLogLevelSetting(FormBuilder formBuilder) {
        if (!VersionUtil.isLogEnabled()) {
            return;
        }
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("log.level.label"));
        label.setBorder(JBUI.Borders.emptyLeft(20));

        logLevelOptionsComboBox = new ComboBox<>(LogLevel.values());
        logLevelOptionsComboBox.setPreferredSize(new Dimension(100, 30));
        // getByName turns the stored level string back into the enum entry to select.
        logLevelOptionsComboBox.setSelectedItem(LogLevel.getByName(CodeElfPersistentState.getInstance().logLevel));

        JLabel descriptionLabel = new JLabel(I18nBundle.message("log.level.tips"));
        descriptionLabel.setForeground(JBColor.GRAY);
        descriptionLabel.setBorder(JBUI.Borders.emptyLeft(20));

        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("log.setting.title")), 5)
                .addLabeledComponent(label, logLevelOptionsComboBox)
                .addComponent(descriptionLabel);
    }

    /**
     * Called only when isSupportSingleLogin holds; the row edits the shared static filePathField.
     */
    private void initUserDefinePathSetting(FormBuilder formBuilder) {
        JLabel label = new JLabel();
        label.setText(I18nBundle.message("psbc.file.path"));
        label.setBorder(JBUI.Borders.emptyLeft(20));

        formBuilder.addComponent(new TitledSeparator(I18nBundle.message("psbs.setting.title")), 5)
                .addLabeledComponent(label, filePathField);
    }

    private boolean isLogLevelModified() {
        if (!VersionUtil.isLogEnabled()) {
            return false;
        }
        // A null selection counts as unchanged; otherwise the enum's level string is compared with
        // the stored string.
        LogLevel chosen = (LogLevel) logLevelOptionsComboBox.getSelectedItem();
        return !Objects.isNull(chosen) && !CodeElfPersistentState.getInstance().logLevel.equals(chosen.getLevel());
    }

    private boolean isFilePathModified() {
        // Only HCS builds report a path change, and ToolkitService does the comparison against the
        // field.
        if (VersionUtil.isHcs()) {
            return ToolkitService.getInstance().isFilePathModified(filePathField);
        }
        return false;
    }

    /**
     * Has no change test of its own, so every apply resets the logger level and sends
     * RETURN_LOGGER_STATUS to each open project.
     */
    private void applyLogLevel() {
        if (!VersionUtil.isLogEnabled()) {
            return;
        }
        if (Objects.isNull(logLevelOptionsComboBox.getSelectedItem())) {
            return;
        }
        LogLevel logLevel = (LogLevel) logLevelOptionsComboBox.getSelectedItem();
        CodeElfPersistentState.getInstance().logLevel = logLevel.getLevel();
        LogConfigUtil.setLoggerLevel(logLevel);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_LOGGER_STATUS.getType());
        // Choosing DEBUG sends the string "true"; any other level sends "false".
        chatMessage.setValue(LogLevel.DEBUG.getLevel().equals(logLevel.getLevel()) ? "true" : "false");

        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : openProjects) {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    private void resetLogLevel() {
        if (!VersionUtil.isLogEnabled()) {
            return;
        }
        // Puts the box back to the level stored in state.
        logLevelOptionsComboBox.setSelectedItem(LogLevel.getByName(CodeElfPersistentState.getInstance().logLevel));
    }

    private boolean isFontSizeModified() {
        // A null selection counts as unchanged; otherwise the Integer item is unboxed for the
        // comparison.
        if (Objects.isNull(fontSizeComboBox.getSelectedItem())) {
            return false;
        }
        return CodeElfPersistentState.getInstance().fontSize != (int) fontSizeComboBox.getSelectedItem();
    }

    private boolean isChatLangSwitchModified() {
        // A missing row or an empty selection counts as unchanged.
        if (Objects.isNull(chatLangOptionsComboBox) || Objects.isNull(chatLangOptionsComboBox.getSelectedItem())) {
            return false;
        }

        ChatLangOptions chatLangChoose = (ChatLangOptions) chatLangOptionsComboBox.getSelectedItem();
        // Compares locale strings with equals, so a stored value that differs only in case reports
        // a change.
        return !CodeElfPersistentState.getInstance().chatLangSwitchFlag.equals(chatLangChoose.getLocale());
    }

    /**
     * Static, unlike its neighbours; it reads only static fields and state.
     */
    private static void initCodeInterpreter() {
        if (!VersionUtil.enableCodeInterpreter()) {
            return;
        }
        codeInterpreterCheckBox.setSelected(CodeElfPersistentState.getInstance().codeInterpreterSwitch);
    }
    private void initFilePath() {
        // ToolkitService fills the field; reset calls this only on HCS builds.
        ToolkitService.getInstance().initFilePath(filePathField);
    }

    private void applyCodeInterpreter() {
        if (!VersionUtil.enableCodeInterpreter()) {
            return;
        }
        // Skipped entirely when the interpreter is disabled, leaving the stored switch as it was.
        CodeElfPersistentState.getInstance().codeInterpreterSwitch = codeInterpreterCheckBox.isSelected();
    }

    private boolean isCodeInterpreterModified() {
        if (!VersionUtil.enableCodeInterpreter()) {
            return false;
        }
        // With the interpreter disabled, this always reports no change, matching the missing check
        // box.
        return CodeElfPersistentState.getInstance().codeInterpreterSwitch != codeInterpreterCheckBox.isSelected();
    }

    private boolean isReasoningProcessModified() {
        // The reasoning box is always created, so this needs no guard.
        return CodeElfPersistentState.getInstance().reasoningProcessSwitch != reasoningProcessCheckBox.isSelected();
    }

    /**
     * Returns the panel from the latest constructor call, because rootPanel is static.
     */
    public JComponent getRootPanel() {
        return rootPanel;
    }

    /**
     * ORs together every section's check. The sandbox compare runs only where its box was created,
     * above 223 and not DevEco. The language check compares the selected index with the stored
     * flag, just as applyLangSwitch does.
     */
    public boolean isModified() {
        Boolean isModified = false;
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223 && !PluginInfoUtils.isDevEcoVersion()) {
            isModified = CodeElfPersistentState.getInstance().isRegistryJcefSandBoxSwitch() != jcefSandBoxCheckBox.isSelected();
        }
        return isModified
                || CodeElfPersistentState.getInstance().langSwitchFlag !=
                langOptionsComboBox.getSelectedIndex()
                || isChatLangSwitchModified()
                || isGutterSettingsModified()
                || isFontSizeModified()
                || isCodeInterpreterModified()
                || isReasoningProcessModified()
                || isJcefModified()
                || isLogLevelModified()
                || isBetaSettingsModified()
                || isFilePathModified();
    }

    /**
     * Covers the four JCEF boxes only; isModified checks the sandbox box separately.
     */
    private boolean isJcefModified() {
        if (PluginInfoUtils.isDevEcoVersion()) {
            return false;
        }
        return CodeElfPersistentState.getInstance().isRegistryJcefSwitch() != jcefCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().isRegistryJcefOsrSwitch() != jcefOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().isRegistryJcefCodeMateOsrSwitch() != jcefCodeMateOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().isRegistryJcefGPUSwitch() != jcefGPUCheckBox.isSelected();
    }

    /**
     * isModified must run before the apply steps, because each step writes control values into
     * state, after which every comparison would report no change.
     */
    public void apply() {
        if (isModified()) {
            SideBarSettingPayloadService.getInstance().addIdeSettingChangeValueList("ideSetting.plugin.setting");
        }
        // Every apply step runs in sequence whether or not anything changed; each does its own
        // change test where it has one.
        applyLangSwitch();
        applyChatLangSwitch();
        applyFontSize();
        applyLogLevel();
        applyGutterSettings();
        applyBetaSettings();
        applyCodeInterpreter();
        applyPluginConfigSetting();
        applyJcefConfigAndRestart();
        if (VersionUtil.isHcs()) {
            ToolkitService.getInstance().setHcsFilePath(filePathField);
        }
        // After all state is written, each open project's ChatMessageManager is asked to return
        // the plugin config value.
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : openProjects) {
            ChatMessageManager.getInstance(project).returnPluginConfigValue();
        }
    }

    /**
     * Compares the boxes with state before writing, so the notice appears only on a real change.
     * Toggling only GPU shows one restart notice and stores all four switches. Toggling GPU and
     * the sandbox above 223 shows two notices, this one and the one from restartIde.
     */
    private void applyJcefConfigAndRestart() {
        if (PluginInfoUtils.isDevEcoVersion()) {
            return;
        }
        if (CodeElfPersistentState.getInstance().isRegistryJcefSwitch() != jcefCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().isRegistryJcefOsrSwitch() != jcefOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().isRegistryJcefCodeMateOsrSwitch() != jcefCodeMateOsrCheckBox.isSelected()
                || CodeElfPersistentState.getInstance().isRegistryJcefGPUSwitch() != jcefGPUCheckBox.isSelected()) {
            NotificationUtil.info(ProjectUtils.getCurrentProject(), PluginInfoUtils.getPluginName(), I18nBundle.message("jcef.registry.change.info.restart"), new NotificationAction(I18nBundle.message("notify.restart.title")) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    CommonUtil.restartIde();
                }
            });

            // All four are written together once any one differs, so the state matches the boxes
            // afterwards.
            CodeElfPersistentState.getInstance().setRegistryJcefSwitch(jcefCheckBox.isSelected());
            CodeElfPersistentState.getInstance().setRegistryJcefOsrSwitch(jcefOsrCheckBox.isSelected());
            CodeElfPersistentState.getInstance().setRegistryJcefCodeMateOsrSwitch(jcefCodeMateOsrCheckBox.isSelected());
            CodeElfPersistentState.getInstance().setRegistryJcefGPUSwitch(jcefGPUCheckBox.isSelected());
        }

        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            if ( CodeElfPersistentState.getInstance().isRegistryJcefSandBoxSwitch() != jcefSandBoxCheckBox.isSelected() ) {
                // Only posts a notice; restarting happens when the user clicks its action.
                restartIde();
            }
            // Written on every apply above 223, changed or not.
            CodeElfPersistentState.getInstance().setRegistryJcefSandBoxSwitch(jcefSandBoxCheckBox.isSelected());
        }
    }

    private void restartIde() {
        // Posts the restart notice to the current project only, unlike applyLangSwitch, which
        // notifies every open project.
        NotificationUtil.info(
                ProjectUtils.getCurrentProject(), PluginInfoUtils.getPluginName(),
                I18nBundle.message("jcef.registry.change.info.restart"),
                new NotificationAction(I18nBundle.message("notify.restart.title")) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                CommonUtil.restartIde();
            }
        });
    }

    /**
     * Reloads every control from state, mirroring apply. Each helper keeps its own guard for
     * controls that may not exist on this build.
     */
    public void reset() {
        initLangOptionsComboBox();
        initChatLangOptions();
        resetGutterSettings();
        initBetaSettings();
        // The font-size box is always created, so it is reloaded here without a guard.
        fontSizeComboBox.setSelectedItem(CodeElfPersistentState.getInstance().fontSize);
        initCodeInterpreter();
        reasoningProcessCheckBox.setSelected(CodeElfPersistentState.getInstance().reasoningProcessSwitch);
        resetLogLevel();
        if (VersionUtil.isHcs()) {
            initFilePath();
        }
        resetJcefConfig();
    }

    private void resetJcefConfig() {
        // Skipped on DevEco, where the JCEF boxes were never created.
        if (PluginInfoUtils.isDevEcoVersion()) {
            return;
        }
        jcefCheckBox.setSelected(CodeElfPersistentState.getInstance().isRegistryJcefSwitch());
        jcefOsrCheckBox.setSelected(CodeElfPersistentState.getInstance().isRegistryJcefOsrSwitch());
        jcefCodeMateOsrCheckBox.setSelected(CodeElfPersistentState.getInstance().isRegistryJcefCodeMateOsrSwitch());
        jcefGPUCheckBox.setSelected(CodeElfPersistentState.getInstance().isRegistryJcefGPUSwitch());
        int ideaVersion = PluginInfoUtils.getMajorIntelliJIDEAVersion();
        if (ideaVersion > 223) {
            // The sandbox box is reloaded only above 223, matching the test in
            // initOffScreenConfig.
            jcefSandBoxCheckBox.setSelected(CodeElfPersistentState.getInstance().isRegistryJcefSandBoxSwitch());
        }
    }

    @Override
    public void dispose() {

    }
}
