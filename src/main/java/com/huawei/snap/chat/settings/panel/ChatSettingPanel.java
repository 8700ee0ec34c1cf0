/*
 * Builds the chat settings form, which holds a single RAG switch checkbox, and keeps that checkbox
 * in step with the value stored under the RAG key in PropertiesComponent. The constructor seeds
 * the key with the disable value when it is empty, selects the checkbox when the stored value
 * equals the enable value, and lays out a titled separator, the indented checkbox and a grey
 * description. isModified, apply and reset then compare against, write and reload that single key.
 */
package com.huawei.snap.chat.settings.panel;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PropertiesComponentImpl;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import java.awt.FlowLayout;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * chat setting panel
 */
public class ChatSettingPanel {
    public static final String RAG = "com.huawei.code.spirit.ui.settings.SettingsPanel.rag.default";
    /**
     * Both the panel and the checkbox are static, so every instance shares one checkbox and each
     * construction replaces the shared panel.
     */
    private static JPanel rootPanel;
    private static final JCheckBox chatRagCheckBox = new JCheckBox(I18nBundle.message("chat.rag.trigger"));

    /**
     * constructor
     */
    public ChatSettingPanel() {
        FormBuilder formBuilder = FormBuilder.createFormBuilder();
        initRagSwitch(formBuilder);
        formBuilder.addComponentFillVertically(new JPanel(), 0);
        rootPanel = formBuilder.getPanel();
    }

    private void initRagSwitch(FormBuilder formBuilder) {
        String rag = PropertiesComponent.getInstance().getValue(RAG);
        // A missing or empty stored value is replaced by the disable value before the checkbox
        // state is read below, so the checkbox always reads a stored value.
        if (StringUtils.isEmpty(rag)) {
            ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RAG, CommonSwitchEnum.disable.value);
        }

        JLabel ragLabel = new JLabel(I18nBundle.message("chat.rag.trigger.description"));
        ragLabel.setForeground(JBColor.GRAY);
        ragLabel.setBorder(JBUI.Borders.emptyLeft(35));
        chatRagCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(RAG)));
        formBuilder
                .addComponent(new TitledSeparator(I18nBundle.message("chat.enablePromptLabel")), 5)
                .addComponent(wrapWithPanel(10, chatRagCheckBox))
                .addComponent(ragLabel);
    }

    public JComponent getRootPanel() {
        return rootPanel;
    }

    /**
     * Get whether a modification is carried out
     *
     * @return Boolean value, True means a modification is made, otherwise it is not
     */
    public boolean isModified() {
        // Compares the checkbox, rendered as the text true or false, against the stored string,
        // which is the same form apply writes.
        return !StringUtils.equals(String.valueOf(chatRagCheckBox.isSelected()),
                PropertiesComponent.getInstance().getValue(RAG));
    }

    /**
     * apply
     */
    public void apply() {
        ((PropertiesComponentImpl) PropertiesComponent.getInstance()).setValue(RAG, String.valueOf(chatRagCheckBox.isSelected()));
    }

    /**
     * reset
     */
    public void reset() {
        chatRagCheckBox.setSelected(CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(RAG)));
    }

    private JPanel wrapWithPanel(int left, JComponent... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Only the left inset is set, which shifts the wrapped components right by the given
        // number of pixels.
        panel.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
        Stream.of(components).forEach(panel::add);
        return panel;
    }
}
