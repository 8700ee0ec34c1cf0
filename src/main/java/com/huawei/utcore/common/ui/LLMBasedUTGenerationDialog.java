/*
 * Dialog that asks which test and mock frameworks to use for the element it was opened on. The
 * constructor calls init(), which builds the form through createCenterPanel, so a labeled row is
 * added only for a combo box that is already non-null at that point; setBox creates both boxes
 * empty. The getters read the selections afterwards, and when there is no mock box the result
 * falls back to Mockito.
 */
package com.huawei.utcore.common.ui;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.Constant;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiElement;
import com.intellij.util.ui.FormBuilder;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * LLMBasedUTGeneration dialog
 */
public class LLMBasedUTGenerationDialog extends CommonDialog {
    protected JComboBox<String> testFrameworkBox;

    protected JComboBox<String> mockFrameworkBox;
    protected final PsiElement psiElement;

    public LLMBasedUTGenerationDialog(PsiElement psiElement) {
        super(psiElement.getProject());
        this.psiElement = psiElement;
        setTitle(I18nBundle.message("ut.generate.unit.test"));
        setResizable(false);
        // Called last, after the title is set; it builds the panel from whichever boxes exist at
        // this moment.
        init();
    }

    protected void setBox() {
        testFrameworkBox = new ComboBox<>();

        mockFrameworkBox = new ComboBox<>();
    }

    @Override
    protected JComponent createCenterPanel() {
        FormBuilder formBuilder = FormBuilder.createFormBuilder();
        if (testFrameworkBox != null) {
            setTestFramework(formBuilder);
        }
        if (mockFrameworkBox != null) {
            setMockFramework(formBuilder);
        }
        return formBuilder.getPanel();
    }

    private void setTestFramework(FormBuilder formBuilder) {
        addComboBox(formBuilder, I18nBundle.message("ut.test.framework"), testFrameworkBox);
    }

    private void setMockFramework(FormBuilder formBuilder) {
        addComboBox(formBuilder, I18nBundle.message("ut.mock.framework"), mockFrameworkBox);
    }

    private void addComboBox(FormBuilder formBuilder, String message, JComboBox<String> comboBox) {
        JLabel jLabel = new JLabel(message);
        jLabel.setPreferredSize(new Dimension(120, 30));

        comboBox.setPreferredSize(new Dimension(384, 30));

        JPanel panel = new JPanel(Constant.FLOW_LEFT);
        panel.setPreferredSize(new Dimension(540, 30));
        panel.add(jLabel);
        panel.add(comboBox);

        // Adds the label and the box as one form row, which FormBuilder lays out side by side.
        formBuilder.addLabeledComponent(jLabel, comboBox);
    }

    public String getTestFramework() {
        // Requires testFrameworkBox to be set; with nothing selected, String.valueOf returns the
        // text "null".
        return String.valueOf(testFrameworkBox.getSelectedItem());
    }

    public String getMockFramework() {
        if (mockFrameworkBox != null) {
            return String.valueOf(mockFrameworkBox.getSelectedItem());
        }
        // Without a mock box, the default is the Mockito value.
        return MockFrameworkEnum.MOCKITO.getValue();
    }
}
