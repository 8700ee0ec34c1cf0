/*
 * Builds and backs the code-generation settings form, keeping each control in step with a string
 * entry in the application-wide PropertiesComponent. The constructor fills missing entries with
 * defaults, loads them into checkboxes and spinners, wires listeners that tie dependent controls
 * to their parents, and lays out a FormBuilder panel whose sections depend on IDE and build
 * checks. The IDE settings host reads getRootPanel, then calls isModified, apply and reset: apply
 * writes every control back to storage and pushes the change to open projects, and reset reloads
 * controls from storage. The RAG panel and the shared language check tree take part in the same
 * isModified/apply/reset cycle, and several checkboxes form a do-not-disturb group whose master
 * box mirrors three or four sub-boxes.
 */
package com.huawei.snap.code.ui.settings;

import com.intellij.ide.util.PropertiesComponentImpl;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.CodeGenerationConstants;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.preprocessing.xl.XlContextType;
import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.service.SideBarSettingPayloadService;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.chat.ui.PopupUiManager;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.ui.settings.panel.RagConfigurationPanel;
import com.huawei.snap.code.ui.settings.tree.CodeLanguageCheckTree;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings panel
 *
 */
public class SettingsPanel {
    /**
     * Used only to log a failed read of the language search text.
     */
    private static final Logger log = LoggerFactory.getLogger(SettingsPanel.class);

    /**
     * Code auto prompt key of {@link PropertiesComponent}
     */
    public static final String CODE_PROMPT = "com.huawei.code.spirit.ui.settings.SettingsPanel.codePrompt";

    /**
     * New line trigger key of {@link PropertiesComponent}
     */
    public static final String NEWLINE = CommonBundle.message("settings.newline.key");

    /**
     * Enter block trigger key of {@link PropertiesComponent}
     */
    public static final String ENTER_BLOCK = "com.huawei.code.spirit.ui.settings.SettingsPanel.enterBlock";

    /**
     * Pause trigger key of {@link PropertiesComponent}
     */
    public static final String MODELLEVELATUO = CommonBundle.message("settings.modellevel.key");

    /**
     * Pause trigger delay key of {@link PropertiesComponent}
     */
    public static final String RESIDENCETIME = "com.huawei.code.spirit.ui.settings.SettingsPanel.residencetime";

    /**
     * Storage key for the debounce delay spinner that belongs to the newline trigger; the value is
     * stored as decimal integer text.
     */
    public static final String DEBOUNCETIMEMIN = "com.huawei.code.spirit.ui.settings.SettingsPanel.debouncetimemin";

    /**
     * local project retrieval key of {@link PropertiesComponent}
     */
    public static final String LOCAL_PROJECT_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval";

    /**
     * open source retrieval key of {@link PropertiesComponent}
     */
    public static final String OPEN_SOURCE_RETRIEVAL = "com.huawei.code.spirit.ui.settings.SettingsPanel.OpenSourceRetrieval";

    /**
     * Auto fix key of {@link PropertiesComponent}
     */
    public static final String ENABLEAUTOFIX = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautofix";

    /**
     * Auto reformat code before code generation key of {@link PropertiesComponent}
     */
    public static final String ENABLEAUTOREFORMATBEFORE = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore";

    /**
     * Auto reformat code after code generation key of {@link PropertiesComponent}
     */
    public static final String ENABLEAUTOREFORMATAFTER = "com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter";

    /**
     * Shared prefix for the per-context-type enable keys below; each key is this prefix with an
     * XlContextType value appended.
     */
    public static final String ENABLEXLCONTEXTPROPERTYPREFIX = "com.huawei.code.spirit.ui.settings.SettingsPanel.enable";

    /**
     * Context independency enable key of {@link PropertiesComponent}
     */
    public static final String ENABLECONTEXTINDEPENDENCY = ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINDEPENDENCY.value;

    /**
     * Context in other window enable key of {@link PropertiesComponent}
     */
    public static final String ENABLECONTEXTINOTHERWINDOW = ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINOTHERWINDOW.value;

    /**
     * Context in other opened tab enable key of {@link PropertiesComponent}
     */
    public static final String ENABLECONTEXTINOPENED = ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINOPENED.value;

    /**
     * Context in other edited tab enable key of {@link PropertiesComponent}
     */
    public static final String ENABLECONTEXTINEDITED = ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINEDITED.value;

    /**
     * Context in git history enable key of {@link PropertiesComponent}
     */
    public static final String ENABLECONTEXTINGITHISTORY = ENABLEXLCONTEXTPROPERTYPREFIX + XlContextType.CONTEXTINGITHISTORY.value;

    /**
     * Xl context type keys
     */
    public static final List<String> xlContextTypeKeys = new ArrayList<>(
            Arrays.asList(ENABLECONTEXTINDEPENDENCY, ENABLECONTEXTINOTHERWINDOW, ENABLECONTEXTINOPENED, ENABLECONTEXTINEDITED,
                    ENABLECONTEXTINGITHISTORY));

    /**
     * Storage key for the do-not-disturb master checkbox, which initNoDisturbModel keeps in step
     * with its sub-switches.
     */
    public static final String DO_NOT_DISTURB_MODE = "com.huawei.code.spirit.ui.settings.SettingsPanel.noDisturbMode";

    /**
     * Storage key for the add-to-chat overlay switch; it is read, written and compared only when
     * PopupUiManager reports popup UI support.
     */
    public static final String ADD_TO_CHAT_OVERLAY = "com.huawei.code.spirit.ui.settings.SettingsPanel.addToChatOverlaySwitch";

    /**
     * Storage key for the toolbar tip switch, one of the do-not-disturb sub-switches.
     */
    public static final String CODE_GEN_TOOLBAR = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch";

    /**
     * Storage key for the shortcut-key tip switch, one of the do-not-disturb sub-switches.
     */
    public static final String CODE_GEN_SHORTCUTS = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenShortKeyTipsSwitch";

    /**
     * Storage key for the XL context cache switch; apply also passes its checkbox state to
     * XlCacheSwitch.
     */
    public static final String Xl_CACHE_ENABLE = "com.huawei.code.spirit.ui.settings.SettingsPanel.XlContextEnableSwitch";

    /**
     * Code ai global switch
     */
    public static final String CODE_GEN_ENABLE = "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch";

    /**
     * Next edit suggestion switch
     */
    public static final String NEXT_EDIT_SUGGESTION_ENABLE =
            "com.huawei.code.spirit.ui.settings.SettingsPanel.nextEditSuggestionEnableSwitch";

    /**
     * Upper bound of the pause-trigger delay spinner: 3000 on internal builds, otherwise 1000.
     */
    private static final int DEBOUNCE_SINGLE_MAX = VersionUtil.isInternal() ? 3000 : 1000;

    /**
     * Lower bound of the pause-trigger delay spinner, equal to its default, so the spinner starts
     * at its minimum.
     */
    private static final int DEBOUNCE_SINGLE_MIN = 75;

    /**
     * Step of the pause-trigger spinner: from 75 one click up gives 100, then 125, and so on up to
     * the bound above.
     */
    private static final int DEBOUNCE_SINGLE_STEP = 25;

    /**
     * Default pause-trigger delay; written to storage when RESIDENCETIME is empty and used by
     * reset when the stored entry cannot be read as an int.
     */
    public static final int DEBOUNCE_SINGLE_DEFAULT = 75;

    // Query knowledge only switch
    public static final String QUERY_KNOWLEDGE_ONLY =
            "com.huawei.code.spirit.ui.settings.SettingsPanel.queryKnowledgeOnlySwitch";

    /**
     * Upper bound of the debounce spinner and the second number shown in its tooltip.
     */
    private static final int DEBOUNCE_MAX = CodeGenerationConstants.DEBOUNCE_MAX;

    /**
     * Lower bound of the debounce spinner and the first number shown in its tooltip.
     */
    private static final int DEBOUNCE_MIN = 10;

    /**
     * Step of the debounce spinner; with a default of 75 one click down would give -25, below the
     * minimum of 10, so the number model offers no previous value and the spinner stays at 75.
     */
    private static final int DEBOUNCE_STEP = 100;

    /**
     * Default debounce delay, written to storage when DEBOUNCETIMEMIN is empty and used by reset
     * as the getInt fallback.
     */
    private static final int DEBOUNCE_DEFAULT = 75;

    /**
     * Hint text color: the theme's Label.infoForeground if present, otherwise gray level 120 in
     * light themes and 135 in dark themes.
     */
    public static final Color GRAY_COLOR = JBColor.namedColor("Label.infoForeground", new JBColor(Gray._120, Gray._135));

    /**
     * Built once at the end of the constructor and handed out by getRootPanel.
     */
    private JPanel rootPanel;

    /**
     * Pause-trigger delay spinner, enabled only while the single-line checkbox is selected; its
     * value is stored under RESIDENCETIME.
     */
    private JSpinner modelResidenceTime = new JSpinner(
            new SpinnerNumberModel(DEBOUNCE_SINGLE_DEFAULT, DEBOUNCE_SINGLE_MIN, DEBOUNCE_SINGLE_MAX, DEBOUNCE_SINGLE_STEP));

    /**
     * Debounce delay spinner for the newline trigger, enabled only while the fragment checkbox is
     * selected; its value is stored under DEBOUNCETIMEMIN.
     */
    private JSpinner debounceTimeMin = new JSpinner(
            new SpinnerNumberModel(DEBOUNCE_DEFAULT, DEBOUNCE_MIN, DEBOUNCE_MAX, DEBOUNCE_STEP));

    /**
     * Static, so every SettingsPanel instance shares this label; the constructor only sets its
     * left border.
     */
    private static JLabel autoFixLabel = new JLabel(AllIcons.General.ContextHelp);

    /**
     * Static like the label above, so border changes made by one instance are seen by all.
     */
    private static JLabel autoReformatLabel = new JLabel(AllIcons.General.ContextHelp);

    /**
     * Newline trigger checkbox backed by NEWLINE; it gates the debounce spinner, its label and the
     * enter-block checkbox.
     */
    private final JCheckBox fragmentCodeGenCheckBox = new JCheckBox(I18nBundle.message("code.generation.enter.trigger"));

    /**
     * Enter-block checkbox backed by ENTER_BLOCK; initAutoEnterBlockCheckBox disables and clears
     * it while the newline trigger is off.
     */
    private final JCheckBox autoEnterBlockCheckBox = new JCheckBox(I18nBundle.message("code.generation.enter.block.trigger"));

    /**
     * Pause trigger checkbox backed by MODELLEVELATUO; it gates the pause-delay spinner and its
     * label.
     */
    private final JCheckBox singleLineCodeGenCheckBox = new JCheckBox(I18nBundle.message("code.generation.pause.trigger"));

    /**
     * Query-knowledge-only checkbox backed by QUERY_KNOWLEDGE_ONLY; it is placed on the form only
     * for CLion with RAG-only enabled, yet isModified and apply still use its state.
     */
    private final JCheckBox queryKnowledgeOnlyCheckBox = new JCheckBox(I18nBundle.message("code.generation.query.knowledge.only.title"));

    private final JCheckBox autoReformatAfterCheckBox = new JCheckBox(I18nBundle.message("code.generation.enableAutoFormatAfterLabel"));

    private final JCheckBox codePromptCheckBox = new JCheckBox(I18nBundle.message("code.generation.label.text"));

    private final JCheckBox noDisturbModeCheckBox = new JCheckBox(I18nBundle.message("no.disturb.mode.label.text"));

    private final JCheckBox addToChatCheckBox = new JCheckBox(I18nBundle.message("code.generation.addToChat.trigger"));

    private final JCheckBox codeGenShortKeyCheckBox = new JCheckBox(I18nBundle.message("code.generation.short.key.tip"));

    private final JCheckBox codeGenToolbarCheckBox = new JCheckBox(I18nBundle.message("code.generation.show.tip"));

    /**
     * Global code generation switch backed by CODE_GEN_ENABLE, which the constructor defaults to
     * disabled.
     */
    private final JCheckBox codeGenEnableCheckBox = new JCheckBox(I18nBundle.message("code.generation.enable.tip"));

    private final JCheckBox xlContextCacheCheckBox = new JCheckBox(I18nBundle.message("code.generation.enable.cache.button"));

	/**
	 * Next edit suggestion switch backed by NEXT_EDIT_SUGGESTION_ENABLE; shown only when
	 * CodeGenerationUtil reports support, but still compared and saved otherwise.
	 */
	private final JCheckBox nextEditSuggestionCheckBox = new JCheckBox(I18nBundle.message("code.generation.next.edit.suggestion"));

    /**
     * Owns its own stored state; this class only forwards isModified, apply and reset to it and
     * embeds its component.
     */
    private final RagConfigurationPanel ragConfigurationPanel = new RagConfigurationPanel();

    /**
     * Search box that filters the shared language check tree; shown only on internal builds.
     */
    private final SearchTextField SEARCH_LANGUAGE_FIELD = new SearchTextField(false);

    /**
     * Left-aligned holder so the search box keeps its fixed preferred width instead of stretching
     * across the form.
     */
    private final JPanel SEARCH_PANEL = new JPanel(new FlowLayout(FlowLayout.LEFT));

    /**
     * Label of the debounce spinner; its color goes black or gray with the newline trigger state.
     */
    private final JLabel debounceTimeLabelMin = new JLabel();

    /**
     * Label of the pause-delay spinner; its color goes black or gray with the pause trigger state.
     */
    private final JLabel delayLabel = new JLabel();

    /**
     * Code language check tree
     */
    private static final CodeLanguageCheckTree LANGUAGE_CHECK_TREE = CodeLanguageCheckTree.getInstance();

    /**
     * Constructor
     */
    public SettingsPanel() {
        // Fixes the width at 150 pixels while keeping the field's own preferred height.
        SEARCH_LANGUAGE_FIELD.setPreferredSize(new Dimension(150, SEARCH_LANGUAGE_FIELD.getPreferredSize().height));
        // Shows a gray placeholder in the empty editor; it is drawn only while the field has no
        // text.
        SEARCH_LANGUAGE_FIELD.getTextEditor()
                             .getEmptyText()
                             .appendText(I18nBundle.message("complete.language.search.placeholder"),
                                         new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, GRAY_COLOR));
        // Each text change, typing or deletion alike, re-filters the tree with the whole current
        // text.
        SEARCH_LANGUAGE_FIELD.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull final DocumentEvent documentEvent) {
                // The text is read from offset 0 for the document's full length and lowercased
                // with Locale.ROOT, so matching does not depend on the user's locale, e.g. "Java"
                // is sent as "java".
                try {
                    LANGUAGE_CHECK_TREE.showSearchNode(documentEvent.getDocument()
                                                                    .getText(0, documentEvent.getDocument().getLength())
                                                                    .toLowerCase(Locale.ROOT));
                } catch (BadLocationException e) {
                    // A failed read is logged and the tree keeps its previous filter.
                    log.error("Error occurred when search languages: {}", e.getMessage());
                }
            }
        });
        // The key listener goes on the inner text editor because that component receives the key
        // events.
        SEARCH_LANGUAGE_FIELD.getTextEditor().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                // Key code 10 is KeyEvent.VK_ENTER; consuming it stops Enter in the search box
                // from reaching the settings dialog.
                if (e.getKeyCode() == 10) {
                    e.consume();
                }
            }
        });
        // The search panel is built here but added to the form only on internal builds further
        // down.
        SEARCH_PANEL.add(SEARCH_LANGUAGE_FIELD);
        // Each block from here on writes a default only when the stored entry is null or empty, so
        // values the user saved earlier survive; the global switch starts disabled.
        if (StringUtils.isEmpty(PropertiesComponent.getInstance().getValue(CODE_GEN_ENABLE))) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(CODE_GEN_ENABLE, CommonSwitchEnum.disable.value);
        }

        // Next edit suggestion defaults to enabled.
        if (StringUtils.isEmpty(PropertiesComponent.getInstance().getValue(NEXT_EDIT_SUGGESTION_ENABLE))) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(NEXT_EDIT_SUGGESTION_ENABLE, CommonSwitchEnum.enable.value);
        }

        // Query-knowledge-only defaults to disabled.
        if (StringUtils.isEmpty(PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY))) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(QUERY_KNOWLEDGE_ONLY, CommonSwitchEnum.disable.value);
        }

        // Code prompt defaults to enabled.
        String codePrompt = PropertiesComponent.getInstance().getValue(CODE_PROMPT);
        if (StringUtils.isEmpty(codePrompt)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(CODE_PROMPT, CommonSwitchEnum.enable.value);
        }
        // The newline default comes from the message bundle rather than CommonSwitchEnum, so its
        // stored text is whatever that bundle entry holds.
        String newline = PropertiesComponent.getInstance().getValue(NEWLINE);
        if (StringUtils.isEmpty(newline)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(NEWLINE, CommonBundle.message("settings.newline.value"));
        }

        // Enter-block defaults to enabled.
        String enterBlock = PropertiesComponent.getInstance().getValue(ENTER_BLOCK);
        if (StringUtils.isEmpty(enterBlock)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENTER_BLOCK, CommonSwitchEnum.enable.value);
        }

        // The pause-trigger default also comes from the message bundle.
        String modelTypeAuto = PropertiesComponent.getInstance().getValue(MODELLEVELATUO);
        if (StringUtils.isEmpty(modelTypeAuto)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(MODELLEVELATUO, CommonBundle.message("settings.modellevel.value"));
        }
        // XL context cache defaults to enabled.
        if (StringUtils.isEmpty(PropertiesComponent.getInstance().getValue(Xl_CACHE_ENABLE))) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(Xl_CACHE_ENABLE, CommonSwitchEnum.enable.value);
        }

        // The pause delay defaults to 75, stored as the text "75" so the parseInt below can read
        // it.
        String residenecTime = PropertiesComponent.getInstance().getValue(RESIDENCETIME);
        if (StringUtils.isEmpty(residenecTime)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RESIDENCETIME, String.valueOf(DEBOUNCE_SINGLE_DEFAULT));
        }

        // The debounce delay defaults to 75 as well.
        String debounceResidenceTimeMIn = PropertiesComponent.getInstance().getValue(DEBOUNCETIMEMIN);
        if (StringUtils.isEmpty(debounceResidenceTimeMIn)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(DEBOUNCETIMEMIN, String.valueOf(DEBOUNCE_DEFAULT));
        }

        // localProjectRetrieval switch
        String localProjectRetrieval = PropertiesComponent.getInstance().getValue(LOCAL_PROJECT_RETRIEVAL);
        // Local project retrieval defaults to enabled; nothing else here reads this key.
        if (StringUtils.isEmpty(localProjectRetrieval)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(LOCAL_PROJECT_RETRIEVAL, CommonSwitchEnum.enable.value);
        }

        // openSourceRetrieval switch
        String openSourceRetrieval = PropertiesComponent.getInstance().getValue(OPEN_SOURCE_RETRIEVAL);
        // Open source retrieval defaults to disabled; this class writes the key only when it is
        // empty.
        if (StringUtils.isEmpty(openSourceRetrieval)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(OPEN_SOURCE_RETRIEVAL, CommonSwitchEnum.disable.value);
        }

        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLECONTEXTINDEPENDENCY, EnableXlContextEnum.enable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLECONTEXTINOTHERWINDOW, EnableXlContextEnum.enable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLECONTEXTINOPENED, EnableXlContextEnum.enable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLECONTEXTINEDITED, EnableXlContextEnum.enable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLECONTEXTINGITHISTORY, EnableXlContextEnum.disable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLEAUTOFIX, CommonSwitchEnum.disable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLEAUTOREFORMATBEFORE, CommonSwitchEnum.disable.value);
        // Unlike the five context keys, auto-fix and reformat-before written just above, which are
        // overwritten on every construction, reformat-after keeps any stored choice and only gets
        // a default when empty.
        String useAutoReformatAfterString = PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATAFTER);
        if (StringUtils.isEmpty(useAutoReformatAfterString)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLEAUTOREFORMATAFTER, CommonSwitchEnum.disable.value);
        }

        // Relies on the defaults above: the stored text must be a decimal integer, otherwise
        // parseInt throws NumberFormatException and construction fails.
        Integer newValue = Integer.parseInt(PropertiesComponent.getInstance().getValue(RESIDENCETIME));
        // The spinner receives the stored number directly.
        modelResidenceTime.setValue(newValue);
        // Same precondition as above for the debounce entry.
        Integer debounceValue = Integer.parseInt(PropertiesComponent.getInstance().getValue(DEBOUNCETIMEMIN));
        debounceTimeMin.setValue(debounceValue);
        // getValue cannot return null here because an empty entry was filled above; the box is
        // selected only when the text equals CommonSwitchEnum.enable.value.
        fragmentCodeGenCheckBox.setSelected(PropertiesComponent.getInstance()
                                                               .getValue(NEWLINE)
                                                               .equals(CommonSwitchEnum.enable.value));
        // Same rule for the pause trigger, whose default came from the bundle.
        singleLineCodeGenCheckBox.setSelected(PropertiesComponent.getInstance()
                                                                 .getValue(MODELLEVELATUO)
                                                                 .equals(CommonSwitchEnum.enable.value));
        // Dependent controls take their enabled state from the parents just loaded, before any
        // listener exists.
        modelResidenceTime.setEnabled(singleLineCodeGenCheckBox.isSelected());
        debounceTimeMin.setEnabled(fragmentCodeGenCheckBox.isSelected());
        // Null marks the initial load, so the enter-block box also takes its stored selection.
        initAutoEnterBlockCheckBox(null);
        // Selected only when the build allows RAG-only and the stored value is enabled; in any
        // other build the box starts cleared.
        queryKnowledgeOnlyCheckBox.setSelected(
                VersionUtil.enableRagOnly() && CommonSwitchEnum.enable.value.equals(
                        PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY))
        );

        // Reformat-after was filled above if empty, so equals is called on a non-null value.
        autoReformatAfterCheckBox.setSelected(PropertiesComponent.getInstance()
                                                                 .getValue(ENABLEAUTOREFORMATAFTER)
                                                                 .equals(CommonSwitchEnum.enable.value));
        // The 25-pixel indent places the label under its parent checkbox.
        delayLabel.setBorder(JBUI.Borders.emptyLeft(25));
        delayLabel.setText(I18nBundle.message("code.generation.trigger.delay"));
        // Black means active and gray inactive, mirroring the spinner's enabled state set above.
        delayLabel.setForeground(singleLineCodeGenCheckBox.isSelected() ? JBColor.BLACK : JBColor.GRAY);
        debounceTimeLabelMin.setBorder(JBUI.Borders.emptyLeft(25));
        debounceTimeLabelMin.setText(I18nBundle.message("code.generation.trigger.delay.debounce.min"));
        // Same black/gray rule for the debounce label, driven by the newline trigger.
        debounceTimeLabelMin.setForeground(fragmentCodeGenCheckBox.isSelected() ? JBColor.BLACK : JBColor.GRAY);

        // Gray, indented hint lines; they are plain labels, not bound to storage.
        JLabel fragmentCodeGenLabel = new JLabel(I18nBundle.message("code.generation.enter.trigger.tooltip"));
        fragmentCodeGenLabel.setForeground(JBColor.GRAY);
        fragmentCodeGenLabel.setBorder(JBUI.Borders.emptyLeft(25));

        // The hint shows the real spinner range, e.g. 10 and CodeGenerationConstants.DEBOUNCE_MAX.
        JLabel debounceLabel = new JLabel(I18nBundle.message("code.generation.trigger.delay.debounce.tooltip", DEBOUNCE_MIN,
                DEBOUNCE_MAX));
        debounceLabel.setForeground(JBColor.GRAY);
        debounceLabel.setBorder(JBUI.Borders.emptyLeft(25));

        // The hint shows 75 and 1000, or 75 and 3000 on internal builds.
        JLabel singleLineCodeGenLabel = new JLabel(I18nBundle.message("code.generation.pause.trigger.tooltip", DEBOUNCE_SINGLE_MIN,
                DEBOUNCE_SINGLE_MAX));
        singleLineCodeGenLabel.setForeground(JBColor.GRAY);
        singleLineCodeGenLabel.setBorder(JBUI.Borders.emptyLeft(25));

        // The toolbar and shortcut hints are indented 45 pixels because their checkboxes sit at a
        // 20-pixel offset.
        JLabel codeGenToolbarTipLabel = new JLabel(I18nBundle.message("code.generation.show.tip.tooltip"));
        codeGenToolbarTipLabel.setForeground(JBColor.GRAY);
        codeGenToolbarTipLabel.setBorder(JBUI.Borders.emptyLeft(45));

        JLabel codeGenShortcutsTipLabel = new JLabel(I18nBundle.message("code.generation.short.key.tooltip"));
        codeGenShortcutsTipLabel.setForeground(JBColor.GRAY);
        codeGenShortcutsTipLabel.setBorder(JBUI.Borders.emptyLeft(45));

        JLabel codeRagLabel = new JLabel(I18nBundle.message("code.generation.rag.knowledge.tooltip"));
        codeRagLabel.setForeground(JBColor.GRAY);
        codeRagLabel.setBorder(JBUI.Borders.emptyLeft(25));

        JLabel queryKnowledgeOnlyLabel = new JLabel(I18nBundle.message("code.generation.query.knowledge.only"));
        queryKnowledgeOnlyLabel.setForeground(JBColor.GRAY);
        queryKnowledgeOnlyLabel.setBorder(JBUI.Borders.emptyLeft(25));

        JLabel xlContextCacheTooltip = new JLabel(I18nBundle.message("code.generation.enable.cache.tip"));
        xlContextCacheTooltip.setForeground(JBColor.GRAY);
        xlContextCacheTooltip.setBorder(JBUI.Borders.emptyLeft(25));

        // Sets borders on the shared static labels; these labels are not placed on the form built
        // below.
        autoFixLabel.setBorder(JBUI.Borders.emptyLeft(20));

        autoReformatLabel.setBorder(JBUI.Borders.emptyLeft(20));

        // Toggling the pause trigger enables or disables the delay spinner and recolors its label
        // at once, before apply.
        singleLineCodeGenCheckBox.addActionListener(actionEvent -> {
            boolean isSelected = singleLineCodeGenCheckBox.isSelected();
            modelResidenceTime.setEnabled(isSelected);
            delayLabel.setForeground(isSelected ? JBColor.BLACK : JBColor.GRAY);
        });

        // Toggling the newline trigger updates the debounce controls and passes the event on, so
        // the enter-block box is enabled or cleared without reloading storage.
        fragmentCodeGenCheckBox.addActionListener(actionEvent -> {
            boolean isSelected = fragmentCodeGenCheckBox.isSelected();
            debounceTimeMin.setEnabled(isSelected);
            debounceTimeLabelMin.setForeground(isSelected ? JBColor.BLACK : JBColor.GRAY);
            initAutoEnterBlockCheckBox(actionEvent);
        });
        // Must run before the form is built so the do-not-disturb group has its defaults,
        // selections and listeners.
        initNoDisturbModel();
        // The RAG panel gets its listeners and then loads its stored state before its component is
        // embedded below.
        ragConfigurationPanel.addNodeStateChangedListener();
        ragConfigurationPanel.reset();
        // Starts the shared tree from the same empty search text that the blank search field
        // holds.
        LANGUAGE_CHECK_TREE.showSearchNode("");
        // The first two rows sit at the left edge; sub-options are wrapped with a 20-pixel indent.
        FormBuilder fb = FormBuilder.createFormBuilder()
                .addComponent(wrapWithPanel(0, codePromptCheckBox))
                .addComponent(wrapWithPanel(0, noDisturbModeCheckBox));
        // The add-to-chat row appears only where popup UI is supported, matching the checks in
        // isModified, apply and initNoDisturbModel.
        if (PopupUiManager.isPopupUiSupported()) {
            fb.addComponent(wrapWithPanel(20, addToChatCheckBox));
        }
        // Rows go top to bottom in this order; each spinner is added with its colored label via
        // addLabeledComponent.
        fb.addComponent(wrapWithPanel(20, codeGenToolbarCheckBox))
                .addComponent(codeGenToolbarTipLabel)
                .addComponent(wrapWithPanel(20, codeGenShortKeyCheckBox))
                .addComponent(codeGenShortcutsTipLabel)
                .addComponent(wrapWithPanel(0, fragmentCodeGenCheckBox))
                .addComponent(fragmentCodeGenLabel)
                .addComponent(debounceLabel)
                .addComponent(wrapWithPanel(20, autoEnterBlockCheckBox))
                .addLabeledComponent(debounceTimeLabelMin, debounceTimeMin, 5, false)
                .addComponent(wrapWithPanel(0, singleLineCodeGenCheckBox))
                .addComponent(singleLineCodeGenLabel)
                .addLabeledComponent(delayLabel, modelResidenceTime, 5, false)
                .addComponent(wrapWithPanel(0, xlContextCacheCheckBox))
                .addComponent(xlContextCacheTooltip)
                .addComponent(wrapWithPanel(0, codeGenEnableCheckBox));
        // The next edit suggestion row is added only when the feature is supported.
        if (CodeGenerationUtil.supportEditSuggestion()) {
            fb.addComponent(wrapWithPanel(0, nextEditSuggestionCheckBox));
        }
        // The RAG section shows unless this is an Hc build with RAG settings turned off.
        if (!VersionUtil.isHc() || RagConfigurationPanel.isRagSettingEnable()) {
            TitledSeparator ragTitledSeparator = new TitledSeparator(I18nBundle.message("code.generation.enablePromptLabel"));
            // IDEA, WebStorm and DevEco get the separator, hint and RAG panel; other IDEs except
            // CLion get no RAG rows even when the outer check passes.
            if (PluginInfoUtils.isIDEAVersion() || PluginInfoUtils.isWebstormVersion()
                    || PluginInfoUtils.isDevEcoVersion()) {
                fb.addComponent(ragTitledSeparator, 5)
                    .addComponent(codeRagLabel)
                    .addComponent(ragConfigurationPanel.getComponent());
            } else if (PluginInfoUtils.isCLionVersion()) {
                // CLion gets the same RAG rows and may also get the query-knowledge-only option.
                fb.addComponent(ragTitledSeparator, 5)
                    .addComponent(codeRagLabel)
                    .addComponent(ragConfigurationPanel.getComponent());
                // The query-knowledge-only row appears only when RAG-only is enabled for this
                // build.
                if (VersionUtil.enableRagOnly()) {
                    fb.addComponent(wrapWithPanel(10, queryKnowledgeOnlyCheckBox))
                    .addComponent(queryKnowledgeOnlyLabel);
                }
            }
        }
        // The post-process section with reformat-after appears only in IDEA.
        if (PluginInfoUtils.isIDEAVersion()) {
            fb.addComponent(new TitledSeparator(I18nBundle.message("code.generation.postProcessLabel")), 5)
                    .addComponent(wrapWithPanel(10, autoReformatAfterCheckBox));
        }
        // The language search field and tree appear only on internal builds.
        if (VersionUtil.isInternal()) {
            fb.addComponent(new TitledSeparator(I18nBundle.message("enabled.complete.language.title")), 5)
                    .addComponent(SEARCH_PANEL)
                    .addComponent(LANGUAGE_CHECK_TREE.getScrollPane());
        }
        // An empty filler panel takes up extra vertical space so the rows stay packed at the top.
        fb.addComponentFillVertically(new JPanel(), 0);
        // The panel exists only after the constructor finishes, so getRootPanel must not be called
        // earlier.
        rootPanel = fb.getPanel();
    }

    /**
     * Keeps the enter-block box usable only while the newline trigger is selected; a null event
     * means the initial load and reads storage, while an event from the user keeps the current
     * selection.
     */
    private void initAutoEnterBlockCheckBox(ActionEvent actionEvent) {

        // When enabled from a click, e.g. re-checking the newline trigger, the enter-block box
        // stays cleared from the earlier disable until the user checks it again.
        if (fragmentCodeGenCheckBox.isSelected()) {
            autoEnterBlockCheckBox.setEnabled(true);
            if (actionEvent == null) {
                autoEnterBlockCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                        PropertiesComponent.getInstance().getValue(ENTER_BLOCK)));
            }
        } else {
            // With the newline trigger off the box is disabled and cleared, so apply then saves
            // enter-block as false.
            autoEnterBlockCheckBox.setEnabled(false);
            autoEnterBlockCheckBox.setSelected(false);
        }
    }

    /**
     * Returns the form built by the constructor; the same instance is returned each time.
     */
    public JComponent getRootPanel() {
        return rootPanel;
    }

    /**
     * Check whether the config is modified
     *
     * @return true if any setting differs from the stored value
     */
    public boolean isModified() {
        // Each control is turned into the text apply would write and compared with storage;
        // StringUtils.equals treats a null stored value as different from "true" or "false", so an
        // entry never saved counts as modified.
        return !StringUtils.equals(String.valueOf(codePromptCheckBox.isSelected()),
                                   PropertiesComponent.getInstance().getValue(CODE_PROMPT))
                || !StringUtils.equals(String.valueOf(fragmentCodeGenCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(NEWLINE))
                || !StringUtils.equals(String.valueOf(autoEnterBlockCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(ENTER_BLOCK))
                || !StringUtils.equals(String.valueOf(singleLineCodeGenCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(MODELLEVELATUO))
                || !StringUtils.equals(modelResidenceTime.getValue().toString(),
                                       PropertiesComponent.getInstance().getValue(RESIDENCETIME))
                || !StringUtils.equals(debounceTimeMin.getValue().toString(),
                                       PropertiesComponent.getInstance().getValue(DEBOUNCETIMEMIN))
                || !StringUtils.equals(String.valueOf(queryKnowledgeOnlyCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY))
                || !StringUtils.equals(String.valueOf(autoReformatAfterCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(ENABLEAUTOREFORMATAFTER))
                || !StringUtils.equals(String.valueOf(noDisturbModeCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(DO_NOT_DISTURB_MODE))
                || (PopupUiManager.isPopupUiSupported()
                    && !StringUtils.equals(String.valueOf(addToChatCheckBox.isSelected()),
                                           PropertiesComponent.getInstance().getValue(ADD_TO_CHAT_OVERLAY)))
                || !StringUtils.equals(String.valueOf(codeGenToolbarCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(CODE_GEN_TOOLBAR))
                || !StringUtils.equals(String.valueOf(codeGenShortKeyCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS))
                || !StringUtils.equals(String.valueOf(codeGenEnableCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(CODE_GEN_ENABLE))
                || !StringUtils.equals(String.valueOf(xlContextCacheCheckBox.isSelected()),
                                       PropertiesComponent.getInstance().getValue(Xl_CACHE_ENABLE))
                || !StringUtils.equals(String.valueOf(nextEditSuggestionCheckBox.isSelected()),
                        PropertiesComponent.getInstance().getValue(NEXT_EDIT_SUGGESTION_ENABLE))
                || ragConfigurationPanel.isModified()
                || LANGUAGE_CHECK_TREE.isModified();
    }

    /**
     * Apply
     */
    public void apply() {
        // Checked before any write, because isModified compares controls with storage and would
        // report false once the new values are saved.
        if (isModified()) {
            SideBarSettingPayloadService.getInstance().addIdeSettingChangeValueList("ideSetting.code.generation.configurable");
        }

        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(CODE_PROMPT, String.valueOf(codePromptCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(NEWLINE, String.valueOf(fragmentCodeGenCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENTER_BLOCK, String.valueOf(autoEnterBlockCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(MODELLEVELATUO, String.valueOf(singleLineCodeGenCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RESIDENCETIME, modelResidenceTime.getValue().toString());
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(DEBOUNCETIMEMIN, debounceTimeMin.getValue().toString());
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(QUERY_KNOWLEDGE_ONLY, String.valueOf(queryKnowledgeOnlyCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLEAUTOFIX, CommonSwitchEnum.disable.value);
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLEAUTOREFORMATBEFORE, String.valueOf(CommonSwitchEnum.disable.value));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ENABLEAUTOREFORMATAFTER, String.valueOf(autoReformatAfterCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(DO_NOT_DISTURB_MODE, String.valueOf(noDisturbModeCheckBox.isSelected()));
        if (PopupUiManager.isPopupUiSupported()) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(ADD_TO_CHAT_OVERLAY, String.valueOf(addToChatCheckBox.isSelected()));
        }
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(CODE_GEN_TOOLBAR, String.valueOf(codeGenToolbarCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(CODE_GEN_SHORTCUTS, String.valueOf(codeGenShortKeyCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(CODE_GEN_ENABLE, String.valueOf(codeGenEnableCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(Xl_CACHE_ENABLE, String.valueOf(xlContextCacheCheckBox.isSelected()));
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(NEXT_EDIT_SUGGESTION_ENABLE,
                String.valueOf(nextEditSuggestionCheckBox.isSelected()));
        // The RAG panel and language tree store their own state after this class's entries are
        // written.
        ragConfigurationPanel.apply();
        LANGUAGE_CHECK_TREE.apply();
        // Each open project has its status widget refreshed, if one exists, and its chat manager
        // told to report the plugin config again.
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : projects) {
            LoginStatusChangedHandler.getWidget(project).ifPresent(StatusWidget::setStatus);
            ChatMessageManager.getInstance(project).returnPluginConfigValue();
        }
        // The cache service receives the checkbox state directly rather than rereading storage.
        XlCacheSwitch.setServiceStatus(xlContextCacheCheckBox.isSelected());
    }

    /**
     * reset configurable settings
     */
    public void reset() {
        // The newline trigger is loaded first because the enter-block enable state, debounce label
        // color and spinner enable state below depend on it.
        fragmentCodeGenCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance()
                                                                                                    .getValue(NEWLINE)));
        autoEnterBlockCheckBox.setEnabled(fragmentCodeGenCheckBox.isSelected());
        debounceTimeLabelMin.setForeground(fragmentCodeGenCheckBox.isSelected() ? JBColor.BLACK : JBColor.GRAY);
        debounceTimeMin.setEnabled(fragmentCodeGenCheckBox.isSelected());

        // Unlike initAutoEnterBlockCheckBox, this loads the stored selection whatever the newline
        // state is.
        autoEnterBlockCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance()
                                                                                                    .getValue(ENTER_BLOCK)));
        // Loading the pause trigger first lets the delay label color and spinner enable state
        // follow it.
        singleLineCodeGenCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance()
                                                                                                      .getValue(
                                                                                                              MODELLEVELATUO)));
        delayLabel.setForeground(singleLineCodeGenCheckBox.isSelected() ? JBColor.BLACK : JBColor.GRAY);
        modelResidenceTime.setEnabled(singleLineCodeGenCheckBox.isSelected());
        // getInt falls back to 75 when the entry is missing or not an integer, so reset does not
        // throw where the constructor's parseInt would.
        modelResidenceTime.setValue(((PropertiesComponentImpl) PropertiesComponent.getInstance()).getInt(RESIDENCETIME, DEBOUNCE_SINGLE_DEFAULT));
        debounceTimeMin.setValue(((PropertiesComponentImpl) PropertiesComponent.getInstance()).getInt(DEBOUNCETIMEMIN, DEBOUNCE_DEFAULT));
        // Unlike the constructor, this does not also require VersionUtil.enableRagOnly.
        queryKnowledgeOnlyCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(QUERY_KNOWLEDGE_ONLY))
        );
        codePromptCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance()
                .getValue(CODE_PROMPT)));
        noDisturbModeCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(DO_NOT_DISTURB_MODE)));
        // Add-to-chat is reloaded only where popup UI is supported, matching apply.
        if (PopupUiManager.isPopupUiSupported()) {
            addToChatCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                    PropertiesComponent.getInstance().getValue(ADD_TO_CHAT_OVERLAY)));
        }
        codeGenToolbarCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(CODE_GEN_TOOLBAR)));
        codeGenShortKeyCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(CODE_GEN_SHORTCUTS)));
        codeGenEnableCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(CODE_GEN_ENABLE)));
        xlContextCacheCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(Xl_CACHE_ENABLE)));
        nextEditSuggestionCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(
                PropertiesComponent.getInstance().getValue(NEXT_EDIT_SUGGESTION_ENABLE)));
        // The shared tree and RAG panel reload their own stored state last.
        LANGUAGE_CHECK_TREE.reset();
        if (ragConfigurationPanel != null) {
            ragConfigurationPanel.reset();
        }
    }

    /**
     * Sets up the do-not-disturb group: the master box and its sub-boxes get defaults and their
     * stored state, and listeners keep the master equal to the AND of the sub-boxes.
     */
    private void initNoDisturbModel() {
        // Index-aligned with the key array below: the box at index i is backed by the key at index
        // i, and index 0 is the master.
        JCheckBox[] noDiturbModeSubCheckBoxes;
        String[] noDisturbModeSubSwitchValues;
        // With popup UI the group has four members including add-to-chat; without it, three.
        if (PopupUiManager.isPopupUiSupported()) {
            noDiturbModeSubCheckBoxes = new JCheckBox[] {
                    noDisturbModeCheckBox,
                    addToChatCheckBox,
                    codeGenToolbarCheckBox,
                    codeGenShortKeyCheckBox
            };
            noDisturbModeSubSwitchValues = new String[] {
                    DO_NOT_DISTURB_MODE,
                    ADD_TO_CHAT_OVERLAY,
                    CODE_GEN_TOOLBAR,
                    CODE_GEN_SHORTCUTS
            };
        } else {
            noDiturbModeSubCheckBoxes = new JCheckBox[] {
                    noDisturbModeCheckBox,
                    codeGenToolbarCheckBox,
                    codeGenShortKeyCheckBox
            };
            noDisturbModeSubSwitchValues = new String[] {
                    DO_NOT_DISTURB_MODE,
                    CODE_GEN_TOOLBAR,
                    CODE_GEN_SHORTCUTS
            };
        }

        // Empty entries in the group default to enabled, so on a fresh install the master and
        // every sub-box start selected.
        for (int i = 0; i < noDisturbModeSubSwitchValues.length; i++) {
            String value = PropertiesComponent.getInstance().getValue(noDisturbModeSubSwitchValues[i]);
            if (StringUtils.isEmpty(value)) {
                ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(noDisturbModeSubSwitchValues[i], CommonSwitchEnum.enable.value);
            }
            noDiturbModeSubCheckBoxes[i].setSelected(CommonSwitchEnum.enable.value.equals(
                    PropertiesComponent.getInstance().getValue(noDisturbModeSubSwitchValues[i])));
        }

        // Each sub-box except the master recomputes the master on click, e.g. clearing the toolbar
        // tip clears the master, and re-checking it while shortcuts (and add-to-chat where shown)
        // are on selects it again.
        for (JCheckBox checkBox : noDiturbModeSubCheckBoxes) {
            if (checkBox != noDisturbModeCheckBox) {
                // The add-to-chat term is skipped when popup UI is unsupported, since that box is
                // then not in the group.
                checkBox.addActionListener(event -> noDisturbModeCheckBox.setSelected(
                        (!PopupUiManager.isPopupUiSupported() || addToChatCheckBox.isSelected())
                                && codeGenToolbarCheckBox.isSelected() && codeGenShortKeyCheckBox.isSelected()));
            }
        }

        // Clicking the master copies its state to every member, itself included; setSelected fires
        // no action events, so the sub-box listeners do not run.
        noDisturbModeCheckBox.addActionListener(event -> {
            for (JCheckBox checkBox : noDiturbModeSubCheckBoxes) {
                checkBox.setSelected(noDisturbModeCheckBox.isSelected());
            }
        });
    }

    /**
     * Adds insets to a component.
     *
     * @param left left inset
     * @param components components to be wrapped
     * @return Panel that wraps a component and move it right
     */
    public static JPanel wrapWithPanel(final int left, final JComponent... components) {
        // Zero gaps and left alignment keep the components flush, so only the border moves them.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The left inset is the indent in pixels, e.g. 20 moves the wrapped checkbox 20 pixels
        // right of the form edge.
        panel.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
        // Components are added in argument order; with no arguments the result is an empty
        // indented panel.
        Stream.of(components).forEach(panel::add);
        return panel;
    }
}
