/*
 * Abstract base for a labelled row with an enable and a disable radio button laid out from left to
 * right. The two buttons are not in a ButtonGroup; instead, their action listeners keep them
 * opposite, and selectEnableRadio and selectDisableRadio set both buttons explicitly. Subclasses
 * supply isModified, apply and reset, and isEnable reports the state of the enable button.
 */
package com.huawei.codeelf.common.settings.panel.radio;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.Constants;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * 两选按钮抽象类
 *
 */
public abstract class CommonRadioPanel extends JComponent {
    private static final long serialVersionUID = 6712551437556221470L;

    /**
     * Project对象
     */
    protected Project project;

    /**
     * 标签
     */
    private JLabel label;

    /**
     * 启用按钮
     */
    private JRadioButton enable;

    /**
     * 禁用按钮
     */
    private JRadioButton disable;

    /**
     * constructor
     * 
     * @param labelName
     *            "启用"、"禁用"两个按钮前的文字标签
     */
    public CommonRadioPanel(String labelName, Project project) {
        this.project = project;
        label = new JLabel(labelName);

        enable = new JRadioButton(I18nBundle.message("radio.enable"));
        // The listener reads the disable field at click time, after the constructor has assigned
        // it. Each click sets the other button to the opposite of the clicked one, so if a click
        // clears enable, disable becomes selected.
        enable.addActionListener(event -> disable.setSelected(!enable.isSelected()));
        disable = new JRadioButton(I18nBundle.message("radio.disable"));
        disable.addActionListener(event -> enable.setSelected(!disable.isSelected()));

        initLayout();
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        // A horizontal BoxLayout keeps the label, spacers and buttons on one row, and left
        // alignment lines the row up when rows are stacked vertically.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setAlignmentX(Component.LEFT_ALIGNMENT);

        add(label);

        // Fixed-size spacers from Constants separate the label from the buttons and the two
        // buttons from each other.
        add(Box.createRigidArea(Constants.DEFAULT_LABEL_WIDTH));

        add(enable);

        add(Box.createRigidArea(Constants.DEFAULT_RADIO_WIDTH));

        add(disable);
    }

    /**
     * 获取标签控件的当前宽度
     *
     * @return java.awt.Dimension 标签控件的当前宽度
     */
    public Dimension getLabelSize() {
        return label.getPreferredSize();
    }

    /**
     * 设置标签控件的宽度
     *
     * @param size
     *            标签控件的调整后宽度X
     */
    public void resizeLabel(Dimension size) {
        // Setting the preferred, minimum and maximum sizes to one value pins the label width under
        // BoxLayout, so rows given the same size line up their buttons.
        label.setPreferredSize(size);
        label.setMinimumSize(size);
        label.setMaximumSize(size);
    }

    public void selectEnableRadio() {
        enable.setSelected(true);
        disable.setSelected(false);
    }

    public void selectDisableRadio() {
        enable.setSelected(false);
        disable.setSelected(true);
    }

    public boolean isEnable() {
        return enable.isSelected();
    }

    /**
     * 判断是否有改动，若有，则返回true，若无，返回false
     *
     * @return true 有配置被用户修改
     */
    public abstract boolean isModified();

    /**
     * 所有扫描设置的配置应用
     */
    public abstract void apply();

    /**
     * 所有扫描设置的配置撤销
     */
    public abstract void reset();
}
