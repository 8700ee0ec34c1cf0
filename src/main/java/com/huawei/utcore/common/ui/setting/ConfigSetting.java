/*
 * Links a settings panel to stored plugin settings through IntelliJ's Configurable contract: the
 * IDE calls createComponent for the panel, isModified to enable Apply, apply to save, and reset to
 * restore. Check-box states are stored as the strings "enabled" and "disabled", and isModified and
 * apply convert between booleans and those strings in the same way. The auto-update flag is kept
 * in ConfigUtil, not in the settings state.
 */
package com.huawei.utcore.common.ui.setting;

import com.huawei.utcore.common.utils.ConfigUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.FormBuilder;

import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/**
 * setting
 */
public class ConfigSetting implements Configurable {
    /**
     * Holds every control that isModified and apply read, and the panel that createComponent and
     * getRootPanel both return.
     */
    private final ConfigUI configUI;
    /**
     * Fetched once, when this object is built, and shared by isModified and apply.
     */
    private final UTBotSettingsState state = UTBotSettingsState.getInstance();

    /**
     * Each constructor only builds the UI, passing the visibility map, optional FormBuilder
     * consumer and default values to ConfigUI.
     */
    public ConfigSetting(Map<String, Boolean> visible) {
        this.configUI = new ConfigUI(visible);
    }

    public ConfigSetting(Map<String, Boolean> visible, Consumer<FormBuilder> consumer) {
        this.configUI = new ConfigUI(visible, consumer);
    }

    public ConfigSetting(Map<String, Boolean> visible, Consumer<FormBuilder> consumer, Map<String, String> defaultValues) {
        this.configUI = new ConfigUI(visible, consumer, defaultValues);
    }

    @NlsContexts.ConfigurableName
    @Override
    public String getDisplayName() {
        return "UTBot";
    }

    @Nullable
    @Override
    public JComponent createComponent() {
        return this.configUI.getRootPanel();
    }

    public JComponent getRootPanel() {
        return this.configUI.getRootPanel();
    }

    @Override
    public boolean isModified() {
        // Every comparison runs, since |= does not short-circuit; the result is true when any one
        // control differs from its stored value.
        boolean isModified = false;
        // These variant checks match the ones in apply, so a control that apply would not save
        // never reports a change.
        if (PluginInfoUtils.isCodeMateOrSnap()) {
            isModified |= isModified(this.configUI.getEnUTGenerate(), this.state.getEnableUTGenerate());
            isModified |= isModified(this.configUI.getUseLLMEnhance(), this.state.getUseLLMEnhance());
            isModified |= isModified(this.configUI.getEnBranchDepthCoverage(), this.state.getEnableBranchDepthCoverage());
            isModified |= isModified(this.configUI.getUseRAG(),this.state.getUseRAG());
        }
        if (PluginInfoUtils.isUTBot()) {
            // The auto-update box is compared against its own stored key, which apply() writes.
            isModified |= isModified(this.configUI.getAutoUpdate(), ConfigUtil.getValue("ut.auto.update.plugin", "disabled"));
        }
        isModified |= isModified(this.configUI.getNameStyleComboBox(), this.state.getNameStyle());
        isModified |= isModified(this.configUI.getEnDependency(), this.state.getEnableAutoImport());
        isModified |= isModified(this.configUI.getEnDirectory(), this.state.getEnableDirectory());
        isModified |= isModified(this.configUI.getEnAssertThrow(), this.state.getEnAssertThrow());
        isModified |= isModified(this.configUI.getTestCaseNameSuffix(), this.state.getTestcaseNameSuffix());
        isModified |= isModified(this.configUI.getEnhanceTestcaseDescription(), this.state.getIsEnhanceTestcaseDescription());
        isModified |= isModified(this.configUI.getEnGenerateControllerTestCaseDoc(), this.state.getEnGenerateControllerTestCaseDoc());
        isModified |= isModified(this.configUI.getEnGenerateAssertMsg(), this.state.getEnGenerateAssertMsg());
        isModified |= isModified(this.configUI.getVerifyMock(), this.state.getVerifyMock());
        isModified |= isModified(this.configUI.getUseH2Database(), this.state.getUseH2Database());
        return isModified;
    }

    /**
     * A combo box holds the stored string directly, so any difference between the selected item
     * and the stored value counts as a change.
     */
    private boolean isModified(ComboBox<String> comboBox, String value) {
        return !Comparing.equal(comboBox.getSelectedItem(), value);
    }

    /**
     * Takes a check box despite the parameter name; any stored text other than "enabled" counts as
     * unchecked, so a checked box against "disabled" gives true.
     */
    private boolean isModified(JBCheckBox comboBox, String value) {
        return comboBox.isSelected() != value.equals("enabled");
    }

    @Override
    public void apply() {
        // Saves under the same variant checks that isModified uses.
        if (PluginInfoUtils.isCodeMateOrSnap()) {
            this.state.setEnableUTGenerate(getEnableValue(this.configUI.getEnUTGenerate().isSelected()));
            this.state.setUseLLMEnhance(getEnableValue(this.configUI.getUseLLMEnhance().isSelected()));
            this.state.setEnableBranchDepthCoverage(getEnableValue(this.configUI.getEnBranchDepthCoverage().isSelected()));
            this.state.setUseRAG(getEnableValue(this.configUI.getUseRAG().isSelected()));
        }
        if (PluginInfoUtils.isUTBot()) {
            ConfigUtil.setValue("ut.auto.update.plugin", getEnableValue(this.configUI.getAutoUpdate().isSelected()));
        }
        // A null or non-string selection is skipped, leaving the stored name style unchanged.
        if (this.configUI.getNameStyleComboBox().getSelectedItem() instanceof String) {
            this.state.setNameStyle((String) this.configUI.getNameStyleComboBox().getSelectedItem());
        }
        this.state.setEnableAutoImport(getEnableValue(this.configUI.getEnDependency().isSelected()));
        this.state.setEnableDirectory(getEnableValue(this.configUI.getEnDirectory().isSelected()));
        this.state.setEnAssertThrow(getEnableValue(this.configUI.getEnAssertThrow().isSelected()));
        // Same guard as for the name style: without a string selection the stored suffix is kept.
        if (this.configUI.getTestCaseNameSuffix().getSelectedItem() instanceof String) {
            this.state.setTestcaseNameSuffix((String) this.configUI.getTestCaseNameSuffix().getSelectedItem());
        }
        this.state.setIsEnhanceTestcaseDescription(getEnableValue(this.configUI.getEnhanceTestcaseDescription().isSelected()));
        this.state.setEnGenerateControllerTestCaseDoc(getEnableValue(this.configUI.getEnGenerateControllerTestCaseDoc().isSelected()));
        this.state.setEnGenerateAssertMsg(getEnableValue(this.configUI.getEnGenerateAssertMsg().isSelected()));
        this.state.setVerifyMock(getEnableValue(this.configUI.getVerifyMock().isSelected()));
        this.state.setUseH2Database(getEnableValue(this.configUI.getUseH2Database().isSelected()));
    }

    /**
     * Maps true to "enabled" and false to "disabled", the only two strings apply stores for check
     * boxes.
     */
    private String getEnableValue(boolean isEnable) {
        return isEnable ? "enabled" : "disabled";
    }

    @Override
    public void reset() {
        // Restoring values is left wholly to the UI object; this class keeps no copy of earlier
        // control values.
        configUI.reset();
    }
}
