/*
 * Builds a vertical settings form of checkboxes and two combo boxes, grouped under three titled
 * separators, and exposes each control through getters and string-based setters. Checkbox state is
 * read from ConfigUtil by each control's key, where "enabled" means selected; a blank stored value
 * is replaced by the shared default for that key and written back. The caller's visibility map
 * decides which rows show, and any key it lacks is treated as hidden. Each constructor runs the
 * section builders in a fixed order before calling getPanel, since FormBuilder lays rows out in
 * the order they were added. The combo boxes take their selection from UTBotSettingsState instead
 * of ConfigUtil, and reset reloads a subset of the controls from that state.
 */
package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.FormBuilder;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the UI ConfigUI in IDE.
 */
public class ConfigUI {
    /**
     * Fallback value per checkbox key, used by setSelected when ConfigUtil holds nothing for the
     * key. The map is static, so all instances share it, and the three-argument constructor can
     * replace its whole content. A key missing from it gets no stored value, and its box keeps its
     * construction state.
     */
    private static final Map<String, String> DEFAULT_VALUES = new HashMap<>();

    static {
        //The default states of the following switches are disabled when no value is stored yet.
        DEFAULT_VALUES.put("ut.check.test.framework", "disabled");
        DEFAULT_VALUES.put("ut.enable.directory.generate", "disabled");
        DEFAULT_VALUES.put("ut.generate.assert.throw", "disabled");
        DEFAULT_VALUES.put("ut.generate.verification", "disabled");
        DEFAULT_VALUES.put("ut.generate.case.description", "disabled");
        DEFAULT_VALUES.put("ut.generate.assertion.message", "disabled");
        DEFAULT_VALUES.put("ut.generate.case.javadoc", "disabled");
        DEFAULT_VALUES.put("ut.use.h2.database", "disabled");
        DEFAULT_VALUES.put("ut.use.llm.enhance", "disabled");
        DEFAULT_VALUES.put("ut.use.rag", "disabled");
    }

    private final JPanel rootPanel;
    /**
     * Source for the name style and suffix selections and for reset; fetched once per instance,
     * during field initialization.
     */
    private final UTBotSettingsState settings = UTBotSettingsState.getInstance();
    /**
     * Copy of the caller's map from key to shown. addComponent adds false for keys the caller left
     * out, which changes only this copy, never the caller's map.
     */
    private final Map<String, Boolean> visible = new HashMap<>();
    /**
     * The key each checkbox reports through getKey serves both as the ConfigUtil key and as the
     * visibility-map key.
     */
    private final CheckBox enUTGenerate = new CheckBox("ut.enable.generate");
    private final CheckBox enInspection = new CheckBox("ut.hint.on.class.name");
    private final CheckBox enTestClassMark = new CheckBox("ut.hint.on.line.marker");
    private final CheckBox closeCheckHints = new CheckBox("ut.hint.on.notification");
    private final CheckBox enDependency = new CheckBox("ut.check.test.framework");
    private final CheckBox enDirectory = new CheckBox("ut.enable.directory.generate");
    private final CheckBox enAssertThrow = new CheckBox("ut.generate.assert.throw");
    private final CheckBox verifyMock = new CheckBox("ut.generate.verification");
    private final CheckBox genNullValue = new CheckBox("ut.generate.test.case.with.null.test.data");
    private final CheckBox enhanceTestcaseDescription = new CheckBox("ut.generate.case.description");
    private final CheckBox enGenerateAssertMsg = new CheckBox("ut.generate.assertion.message");
    private final CheckBox enGenerateControllerTestCaseDoc = new CheckBox("ut.generate.case.javadoc");
    private final CheckBox useH2Database = new CheckBox("ut.use.h2.database");
    private final CheckBox genMethodNameWithLLM = new CheckBox("ut.generate.method.name.with.llm");
    private final CheckBox useLLMEnhance = new CheckBox("ut.use.llm.enhance");
    private final CheckBox enBranchDepthCoverage = new CheckBox("ut.enable.branch.depth.coverage");
    private final CheckBox useRAG = new CheckBox("ut.use.rag");
    private final Label nameStyleLabel = new Label("ut.method.name.style");
    private final ComboBox<String> nameStyleComboBox = new ComboBox<>();
    private final Label nameSuffixLabel = new Label("ut.method.name.suffix");
    /**
     * Built during field initialization, before any constructor body runs, so its two items exist
     * before initTestcaseNameSuffix selects one.
     */
    private final ComboBox<String> testcaseNameSuffix = creatTestCaseNameSuffixComboBox();
    private final CheckBox enableEvolve = new CheckBox("ut.test.case.evolution");

    private final CheckBox autoUpdate = new CheckBox("ut.auto.update.plugin");
    private final FormBuilder formBuilder = FormBuilder.createFormBuilder();

    /**
     * Constructor of ConfigUI.
     *
     * @param visible Map of Label, whether to display designed for feature control
     */
    public ConfigUI(Map<String, Boolean> visible) {
        // Copied first, because every section builder below reads the visibility map.
        this.visible.putAll(visible);
        configSwitch();
        configCheck();
        configContent();
        configOther();
        // The empty panel takes up the remaining height, so the rows stay packed at the top of the
        // page.
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        this.rootPanel = formBuilder.getPanel();
    }

    /**
     * Constructor of ConfigUI.
     *
     * @param visible Map of Label, whether to display designed for feature control
     * @param consumer the function be applied on formBuilder, used for extend the function in config panel
     */
    public ConfigUI(Map<String, Boolean> visible, Consumer<FormBuilder> consumer) {
        this.visible.putAll(visible);
        configSwitch();
        configCheck();
        configContent();
        configOther();
        // The consumer runs after the built-in sections and before the filler panel, so any rows
        // it adds appear below the other settings and above the empty space.
        if (consumer != null) {
            consumer.accept(formBuilder);
        }
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        this.rootPanel = formBuilder.getPanel();
    }

    /**
     * Constructor of ConfigUI with specific initial value.
     *
     * @param visible Map of Label, whether to display designed for feature control
     * @param consumer the function be applied on formBuilder, used for extend the function in config panel
     * @param defaultValues the custom value to init config
     */
    public ConfigUI(Map<String, Boolean> visible, Consumer<FormBuilder> consumer, Map<String, String> defaultValues) {
        // A null or empty map keeps the current defaults. Otherwise the shared static map is
        // replaced wholesale, so keys absent from defaultValues lose their fallback for this
        // instance and every later one. This runs after field initialization but before any
        // setSelected call, so it applies to this instance's controls.
        if (defaultValues != null && !defaultValues.isEmpty()) {
            DEFAULT_VALUES.clear();
            DEFAULT_VALUES.putAll(defaultValues);
        }
        this.visible.putAll(visible);
        configSwitch();
        configCheck();
        configContent();
        configOther();
        if (consumer != null) {
            consumer.accept(formBuilder);
        }
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        this.rootPanel = formBuilder.getPanel();
    }

    /**
     * The top row has no title. Its key has no entry in DEFAULT_VALUES, so when nothing is stored
     * the box is left as constructed and nothing is written.
     */
    private void configSwitch() {
        setSelected(enUTGenerate);
        addComponent(enUTGenerate);
    }

    /**
     * Loads one checkbox from ConfigUtil. Example: if nothing is stored for "ut.use.rag", the
     * default "disabled" is written to ConfigUtil and the box is cleared; a stored "enabled"
     * selects it, and any other non-blank string clears it. A blank value with no default writes
     * nothing and leaves the box unchanged. The comparison is exact and case-sensitive, so
     * "Enabled" counts as off.
     */
    private void setSelected(CheckBox checkBox) {
        String key = checkBox.getKey();
        String value = ConfigUtil.getValue(key);
        if (StringUtils.isBlank(value)) {
            if (DEFAULT_VALUES.containsKey(key)) {
                String defaultValue = DEFAULT_VALUES.get(key);
                ConfigUtil.setValue(key, defaultValue);
                checkBox.setSelected(defaultValue.equals("enabled"));
            }
        } else {
            checkBox.setSelected(value.equals("enabled"));
        }
    }

    /**
     * The title's visibility is computed separately from its rows: it shows when at least one of
     * the five keys in isCheckVisible is true, so hiding every row of a section also hides its
     * separator.
     */
    private void configCheck() {
        TitledSeparator checkTitle = new TitledSeparator(I18nBundle.message("ut.auto.check"));
        checkTitle.setVisible(isCheckVisible());
        // The 5 is the top inset FormBuilder places above the separator.
        formBuilder.addComponent(checkTitle, 5);

        initEnInspection();
        initLineMark();
        initCloseCheck();
        initEnDependency();
        initEnDirectory();
    }

    /**
     * These keys must stay in step with the rows the init methods add; a row whose key is not
     * listed here cannot make the title show on its own.
     */
    private boolean isCheckVisible() {
        return this.visible.getOrDefault("ut.hint.on.class.name", false)
                || this.visible.getOrDefault("ut.hint.on.line.marker", false)
                || this.visible.getOrDefault("ut.hint.on.notification", false)
                || this.visible.getOrDefault("ut.check.test.framework", false)
                || this.visible.getOrDefault("ut.enable.directory.generate", false);
    }

    /**
     * Rows appear in the call order below; the two combo rows come last, each as a label followed
     * by its box.
     */
    private void configContent() {
        TitledSeparator contentTitle = new TitledSeparator(I18nBundle.message("ut.generate.content"));
        contentTitle.setVisible(isContentVisible());
        formBuilder.addComponent(contentTitle, 5);
        initEnAssertThrow();
        initMockVerify();
        initGenNullValue();
        initEnhanceTestcaseDescription();
        initGenerateAssertMsg();
        initGenerateControllerTestCaseDoc();
        initTurnOnH2();
        initLLMEnhancement();
        initEnBranchDepthCoverage();
        initRAG();
        initGenMethodNameWithLLM();
        initNameStyle();
        initTestcaseNameSuffix();
    }

    /**
     * The combo rows count through their label keys, "ut.method.name.style" and
     * "ut.method.name.suffix", because addComponent takes a row's visibility key from the Label
     * that leads it.
     */
    private boolean isContentVisible() {
        return this.visible.getOrDefault("ut.generate.assert.throw", false)
                || this.visible.getOrDefault("ut.generate.verification", false)
                || this.visible.getOrDefault("ut.generate.test.case.with.null.test.data", false)
                || this.visible.getOrDefault("ut.generate.case.description", false)
                || this.visible.getOrDefault("ut.generate.assertion.message", false)
                || this.visible.getOrDefault("ut.generate.case.javadoc", false)
                || this.visible.getOrDefault("ut.use.h2.database", false)
                || this.visible.getOrDefault("ut.use.llm.enhance", false)
                || this.visible.getOrDefault("ut.enable.branch.depth.coverage", false)
                || this.visible.getOrDefault("ut.generate.method.name.with.llm", false)
                || this.visible.getOrDefault("ut.method.name.style", false)
                || this.visible.getOrDefault("ut.method.name.suffix", false);
    }

    private void configOther() {
        TitledSeparator otherTitle = new TitledSeparator(I18nBundle.message("ut.other.config"));
        otherTitle.setVisible(isOtherVisible());
        formBuilder.addComponent(otherTitle, 5);
        initEnableEvolve();
        initAutoUpdate();
    }

    private boolean isOtherVisible() {
        return this.visible.getOrDefault("ut.test.case.evolution", false)
                || this.visible.getOrDefault("ut.auto.update.plugin", false);
    }

    /**
     * Lays the components side by side, left-aligned, with a 10-pixel empty left border that
     * indents the row under its separator.
     */
    private JPanel wrapWithPanel(JComponent... components) {
        JPanel jPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        Stream.of(components).forEach(jPanel::add);
        return jPanel;
    }

    private void initAutoUpdate() {
        setSelected(autoUpdate);
        addComponent(autoUpdate);
    }

    private void initLLMEnhancement() {
        setSelected(useLLMEnhance);
        // The help icon only carries a tooltip and has no key, so the row's visibility comes from
        // the checkbox placed before it.
        JLabel help = new JLabel(AllIcons.General.ContextHelp);
        help.setToolTipText(I18nBundle.message("ut.use.llm.enhance.help"));
        addComponent(useLLMEnhance, help);
    }

    private void initEnBranchDepthCoverage() {
        setSelected(enBranchDepthCoverage);
        JLabel help = new JLabel(AllIcons.General.ContextHelp);
        String toolTipText = I18nBundle.message("ut.enable.branch.depth.coverage.help");
        // The suffix is appended only when both platform checks pass; "" is passed as the fallback
        // for when the suffix message is absent.
        if (PluginInfoUtils.isCLion() && PluginInfoUtils.isCodeMate()) {
            toolTipText += I18nBundle.messageWithDefault("ut.enable.branch.depth.coverage.help.suffix", "");
        }
        help.setToolTipText(toolTipText);
        addComponent(enBranchDepthCoverage, help);
    }

    private void initRAG() {
        setSelected(useRAG);
        JLabel help = new JLabel(AllIcons.General.ContextHelp);
        help.setToolTipText(I18nBundle.message("ut.use.rag.help"));
        addComponent(useRAG, help);
    }

    /**
     * Only the first component decides visibility: a CheckBox or Label supplies its key, an
     * unknown key is stored as false and its row hidden, and a row led by any other component type
     * is left visible. The row is added to the form before its visibility is set, so a hidden row
     * still keeps its place in the order. Example: with the map {"ut.use.rag"=true}, the RAG row
     * shows, while "ut.enable.generate", which is absent, is recorded as false and hidden.
     */
    private void addComponent(JComponent... jComponents) {
        JPanel jPanel = wrapWithPanel(jComponents);
        this.formBuilder.addComponent(jPanel);
        JComponent jComponent = jComponents[0];
        if (jComponent instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) jComponent;
            visible.putIfAbsent(checkBox.getKey(), false);
            jPanel.setVisible(visible.get(checkBox.getKey()));
        } else if (jComponent instanceof Label) {
            Label label = (Label) jComponent;
            visible.putIfAbsent(label.getKey(), false);
            jPanel.setVisible(visible.get(label.getKey()));
        }
    }

    private void initEnableEvolve() {
        setSelected(enableEvolve);
        addComponent(enableEvolve);
    }

    /**
     * Items are appended on every call, so this must run only once per instance. On the
     * non-editable box, a stored style that is neither item leaves the current selection in place.
     */
    private void initNameStyle() {
        nameStyleComboBox.addItem("lower camel case");
        nameStyleComboBox.addItem("snake case");
        nameStyleComboBox.setSelectedItem(settings.getNameStyle());
        addComponent(nameStyleLabel, nameStyleComboBox);
    }

    private void initEnDependency() {
        setSelected(enDependency);
        addComponent(enDependency);
    }

    private void initEnDirectory() {
        setSelected(enDirectory);
        addComponent(enDirectory);
    }

    private void initEnAssertThrow() {
        setSelected(enAssertThrow);
        JLabel help = new JLabel(AllIcons.General.ContextHelp);
        help.setToolTipText(I18nBundle.message("ut.generate.assert.throw.help"));
        addComponent(enAssertThrow, help);
    }

    private void initEnInspection() {
        setSelected(enInspection);
        addComponent(enInspection);
    }

    private void initLineMark() {
        setSelected(enTestClassMark);
        addComponent(enTestClassMark);
    }

    private void initCloseCheck() {
        setSelected(closeCheckHints);
        addComponent(closeCheckHints);
    }

    private void initEnhanceTestcaseDescription() {
        setSelected(enhanceTestcaseDescription);
        addComponent(enhanceTestcaseDescription);
    }

    private void initGenerateAssertMsg() {
        setSelected(enGenerateAssertMsg);
        addComponent(enGenerateAssertMsg);
    }

    private void initGenMethodNameWithLLM() {
        setSelected(genMethodNameWithLLM);
        JLabel help = new JLabel(AllIcons.General.ContextHelp);
        help.setToolTipText(I18nBundle.message("ut.generate.method.name.with.llm.help"));
        addComponent(genMethodNameWithLLM);
    }

    private void initGenerateControllerTestCaseDoc() {
        setSelected(enGenerateControllerTestCaseDoc);
        addComponent(enGenerateControllerTestCaseDoc);
    }

    private void initMockVerify() {
        setSelected(verifyMock);
        JLabel help = new JLabel(AllIcons.General.ContextHelp);
        help.setToolTipText(I18nBundle.message("ut.generate.verification.help"));
        addComponent(verifyMock);
    }

    private void initGenNullValue() {
        setSelected(genNullValue);
        addComponent(genNullValue);
    }

    private void initTurnOnH2() {
        setSelected(useH2Database);
        addComponent(useH2Database);
    }

    /**
     * A stored suffix other than "number" or "word" leaves the current selection in place.
     */
    private void initTestcaseNameSuffix() {
        testcaseNameSuffix.setSelectedItem(settings.getTestcaseNameSuffix());
        addComponent(nameSuffixLabel, testcaseNameSuffix);
    }

    private ComboBox<String> creatTestCaseNameSuffixComboBox() {
        ComboBox<String> testCaseNameSuffixComboBox = new ComboBox<>();
        testCaseNameSuffixComboBox.addItem("number");
        testCaseNameSuffixComboBox.addItem("word");
        return testCaseNameSuffixComboBox;
    }

    /**
     * Assigned once, at the end of construction; every call returns the same panel.
     */
    public JPanel getRootPanel() {
        return rootPanel;
    }

    public JBCheckBox getEnUTGenerate() {
        return enUTGenerate;
    }

    public JBCheckBox getUseLLMEnhance() {
        return useLLMEnhance;
    }

    public JBCheckBox getEnBranchDepthCoverage() {
        return enBranchDepthCoverage;
    }

    /**
     * The other getters return CheckBox fields as JBCheckBox, so CheckBox is a JBCheckBox subtype;
     * this one keeps the narrower type, which gives callers getKey.
     */
    public CheckBox getUseRAG() {
        return useRAG;
    }

    public JBCheckBox getAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Null-safe: null or any string other than "enabled" clears the box. Only the control changes;
     * nothing is written to ConfigUtil.
     */
    public void setAutoUpdate(String autoUpdate) {
        this.autoUpdate.setSelected("enabled".equals(autoUpdate));
    }

    public JBCheckBox getEnableEvolve() {
        return enableEvolve;
    }

    public void setEnableEvolve(String enableEvolve) {
        this.enableEvolve.setSelected("enabled".equals(enableEvolve));
    }

    public JBCheckBox getEnDependency() {
        return enDependency;
    }

    /**
     * The argument must be non-null; "enabled" selects the box and anything else clears it. Like
     * the other setters, this changes only the control, not the stored setting.
     */
    public void setEnDependency(String enDependency) {
        this.enDependency.setSelected(enDependency.equals("enabled"));
    }

    public JBCheckBox getEnDirectory() {
        return enDirectory;
    }

    public void setEnDirectory(String enDirectory) {
        this.enDirectory.setSelected(enDirectory.equals("enabled"));
    }

    public JBCheckBox getEnAssertThrow() {
        return enAssertThrow;
    }

    public void setEnAssertThrow(String enAssertThrow) {
        this.enAssertThrow.setSelected(enAssertThrow.equals("enabled"));
    }

    public ComboBox<String> getNameStyleComboBox() {
        return nameStyleComboBox;
    }

    /**
     * Selects the style only when it is one of the two items; any other value keeps the current
     * selection.
     */
    public void setNameStyle(String nameStyle) {
        nameStyleComboBox.setSelectedItem(nameStyle);
    }

    public JBCheckBox getEnInspection() {
        return enInspection;
    }

    public void setEnInspection(String enInspection) {
        this.enInspection.setSelected(enInspection.equals("enabled"));
    }

    public void setEnUTGenerate(String enUTGenerate) {
        this.enUTGenerate.setSelected(enUTGenerate.equals("enabled"));
    }

    public JBCheckBox getEnTestClassMark() {
        return enTestClassMark;
    }

    public void setEnTestClassMark(String enTestClassMark) {
        this.enTestClassMark.setSelected(enTestClassMark.equals("enabled"));
    }

    public JBCheckBox getCloseCheckHints() {
        return closeCheckHints;
    }

    public void setCloseCheckHints(String closeCheckHints) {
        this.closeCheckHints.setSelected(closeCheckHints.equals("enabled"));
    }

    public ComboBox<String> getTestCaseNameSuffix() {
        return testcaseNameSuffix;
    }

    public void setTestCaseNameSuffix(String suffix) {
        testcaseNameSuffix.setSelectedItem(suffix);
    }

    public JBCheckBox getEnhanceTestcaseDescription() {
        return enhanceTestcaseDescription;
    }

    public void setEnhanceTestcaseDescription(String enhanceTestcaseDescription) {
        this.enhanceTestcaseDescription.setSelected(enhanceTestcaseDescription.equals("enabled"));
    }

    public JBCheckBox getEnGenerateControllerTestCaseDoc() {
        return enGenerateControllerTestCaseDoc;
    }

    public void setEnGenerateControllerTestCaseDoc(String enGenerateControllerTestCaseDoc) {
        this.enGenerateControllerTestCaseDoc.setSelected(enGenerateControllerTestCaseDoc.equals("enabled"));
    }

    public JBCheckBox getEnGenerateAssertMsg() {
        return enGenerateAssertMsg;
    }

    public void setEnGenerateAssertMsg(String enGenerateAssertMsg) {
        this.enGenerateAssertMsg.setSelected("enabled".equals(enGenerateAssertMsg));
    }

    public JBCheckBox getGenMethodNameWithLLM() {
        return genMethodNameWithLLM;
    }

    public void setGenMethodNameWithLLM(String genMethodNameWithLLM) {
        this.genMethodNameWithLLM.setSelected("enabled".equals(genMethodNameWithLLM));
    }

    public JBCheckBox getVerifyMock() {
        return verifyMock;
    }

    public void setVerifyMock(String verifyMock) {
        this.verifyMock.setSelected("enabled".equals(verifyMock));
    }

    public JBCheckBox getGenNullValue() {
        return genNullValue;
    }

    public void setGenNullValue(String genNullValue) {
        this.genNullValue.setSelected("enabled".equals(genNullValue));
    }

    public JBCheckBox getUseH2Database() {
        return useH2Database;
    }

    public void setUseH2Database(String useH2Database) {
        this.useH2Database.setSelected("enabled".equals(useH2Database));
    }

    /**
     * Reset the UI components from the saved settings.
     */
    public void reset() {
        setEnUTGenerate(settings.getEnableUTGenerate());
        setNameStyle(settings.getNameStyle());
        setEnDependency(settings.getEnableAutoImport());
        setEnDirectory(settings.getEnableDirectory());
        setEnAssertThrow(settings.getEnAssertThrow());
        setTestCaseNameSuffix(settings.getTestcaseNameSuffix());
        setEnhanceTestcaseDescription(settings.getIsEnhanceTestcaseDescription());
        setEnGenerateControllerTestCaseDoc(settings.getEnGenerateControllerTestCaseDoc());
        setEnGenerateAssertMsg(settings.getEnGenerateAssertMsg());
        setVerifyMock(settings.getVerifyMock());
        setUseH2Database(settings.getUseH2Database());
    }
}
