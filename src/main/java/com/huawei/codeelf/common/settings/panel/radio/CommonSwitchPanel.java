/*
 * Abstract base for a labelled on/off row. It shows a help-icon label whose tooltip holds the
 * description, then on and off radio buttons joined in a ButtonGroup so that at most one is
 * selected. The row is laid out horizontally with fixed spacers, and the label can be pinned to a
 * shared width so stacked rows align. Subclasses supply isModified, apply and reset, and can reach
 * the buttons through getOnButton and getOffButton.
 */
package com.huawei.codeelf.common.settings.panel.radio;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.Constants;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * 二选项框模板面板
 *
 */
public abstract class CommonSwitchPanel extends JComponent {

    /**
     * Project对象
     */
    protected Project project;

    /**
     * 标签
     */
    private JLabel label;

    /**
     * 开启按钮
     */
    private JRadioButton onButton;

    /**
     * 关闭按钮
     */
    private JRadioButton offButton;

    /**
     * constructor
     *
     * @param labelText "开启"、"关闭"两个按钮前的文字标签
     * @param describeText 标签的提示文字
     * @param describeWidth 标签的左边距
     */
    public CommonSwitchPanel(final Project project, final String labelText, final String describeText,
                             final int describeWidth) {
        this.project = project;
        // The label shows the context-help icon beside its text, and hovering over it shows
        // describeText.
        this.label = new JLabel(AllIcons.General.ContextHelp);
        this.label.setText(labelText);
        this.label.setToolTipText(describeText);
        // describeWidth becomes an empty left border that JBUI scales to the screen, so a value of
        // 20 indents by more than 20 physical pixels on a HiDPI display.
        this.label.setHorizontalAlignment(JLabel.LEFT);

        // 左边距缩进
        this.label.setBorder(JBUI.Borders.emptyLeft(describeWidth));

        this.onButton = new JRadioButton(I18nBundle.message("radio.on"));
        this.offButton = new JRadioButton(I18nBundle.message("radio.off"));
        // Once either button has been selected, the group lets the user select only one at a time,
        // and clicking the selected button does not clear it.
        final ButtonGroup groupButton = new ButtonGroup();
        groupButton.add(this.onButton);
        groupButton.add(this.offButton);

        initLayout();
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        // A horizontal BoxLayout keeps the label, spacers and buttons on one row, and left
        // alignment lines the row up inside a vertical container.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setAlignmentX(Component.LEFT_ALIGNMENT);

        add(this.label);

        add(Box.createRigidArea(Constants.DEFAULT_LABEL_WIDTH));

        add(this.onButton);

        add(Box.createRigidArea(Constants.DEFAULT_RADIO_WIDTH));

        add(this.offButton);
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
     * @param size 标签控件的调整后宽度X
     */
    public void resizeLabel(Dimension size) {
        // Pinning all three sizes fixes the label width under BoxLayout, so rows resized to the
        // same width line up their buttons.
        this.label.setPreferredSize(size);
        this.label.setMinimumSize(size);
        this.label.setMaximumSize(size);
    }

    public void selectOnButton() {
        this.onButton.setSelected(true);
        this.offButton.setSelected(false);
    }

    public void selectOffButton() {
        // Inside a ButtonGroup, setSelected(false) on the selected button is ignored; selecting
        // offButton on the next line is what clears onButton.
        this.onButton.setSelected(false);
        this.offButton.setSelected(true);
    }

    public boolean isEnable() {
        return this.offButton.isSelected();
    }

    /**
     * These getters give callers direct access to the buttons, for example to add listeners or
     * read their state.
     */
    public JRadioButton getOnButton() {
        return onButton;
    }

    public JRadioButton getOffButton() {
        return offButton;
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
