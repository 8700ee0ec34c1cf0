package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.utils.Constant;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row with a 200-pixel label followed by a 400-pixel text field.
 */
public class JBTextFieldFormPanel extends JPanel {
    private JBTextField myTextField;

    /**
     * Constructor of JBTextFieldFormPanel
     *
     * @param title title of label in front of text field
     * @param text  default text within text field
     */
    public JBTextFieldFormPanel(String title, String text) {
        this.setLayout(Constant.FLOW_LEFT);
        this.setPreferredSize(new Dimension(600, 30));
        JLabel jLabel = new JLabel(title);
        jLabel.setPreferredSize(new Dimension(200, 30));
        myTextField = new JBTextField(30);
        myTextField.setPreferredSize(new Dimension(400, 30));
        myTextField.setText(text);
        // Under a layout manager the bounds set here are overridden, so the preferred size decides
        // the field's size.
        myTextField.setBounds(0, 0, 100, 30);
        this.add(jLabel);
        this.add(myTextField);
    }

    public JBTextField getMyTextField() {
        return myTextField;
    }
}
