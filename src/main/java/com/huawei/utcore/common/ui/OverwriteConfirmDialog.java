/*
 * Asks what to do when a test file already exists, showing the file's name and offering write
 * modes as buttons. Each button calls apply, which stores the chosen WriteMode and closes the
 * dialog with exit code 0; getWriteMode is read afterwards and stays MERGE if the dialog closes
 * some other way. A caller-supplied function can build the button row; otherwise merge, overwrite
 * and create are offered.
 */
package com.huawei.utcore.common.ui;

import com.huawei.utcore.common.bean.WriteMode;
import com.huawei.utcore.common.i18n.I18nBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.BiFunction;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Test file exists confirm dialog
 */
public class OverwriteConfirmDialog extends CommonDialog {
    /**
     * default show method
     */
    public static final BiFunction<JPanel, OverwriteConfirmDialog, Boolean> DEFAULT_FUNCTION =
            (jPanel, overwriteConfirmDialog) -> {
                JButton jButton;
                // Uses the merge label if it exists, else the append label, else an empty string.
                jButton = new JButton(I18nBundle.messages("ut.test.file.merge", "ut.test.file.append"));
                jButton.addActionListener(event -> overwriteConfirmDialog.apply(WriteMode.MERGE));
                jPanel.add(jButton);
                jButton = new JButton(I18nBundle.message("ut.test.file.overwrite"));
                jButton.addActionListener(event -> overwriteConfirmDialog.apply(WriteMode.OVERWRITE));
                jPanel.add(jButton);
                // createSouthPanel ignores this return value.
                return true;
            };

    private final String existFileName;
    private final BiFunction<JPanel, OverwriteConfirmDialog, Boolean> function;
    private WriteMode writeMode = WriteMode.MERGE;


    public OverwriteConfirmDialog(String existFileName) {
        // A null function makes createSouthPanel build the three-button row.
        this(existFileName, null);
    }

    /**
     * dialog
     */
    public OverwriteConfirmDialog(String existFileName,
                                  BiFunction<JPanel, OverwriteConfirmDialog, Boolean> function) {
        super(true);
        this.existFileName = existFileName;
        this.function = function;
        // init() builds the center and south panels, so the file name and the function must be
        // assigned before it runs.
        init();
        setTitle(I18nBundle.message("ut.test.file.exist"));
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(500, 60));
        panel.setLayout(new BorderLayout());
        // The localized text is a format string that takes the file name as its argument.
        String text = String.format(I18nBundle.message("ut.test.file.exist.confirm"), this.existFileName);
        JLabel jLabel = new JLabel(text);
        panel.add(jLabel);
        return panel;
    }

    /**
     * This replaces DialogWrapper's standard button row, so the OK and Cancel buttons relabeled in
     * the base class do not appear here.
     */
    @Override
    protected JComponent createSouthPanel() {
        JButton jButton;
        JPanel jPanel = new JPanel(new FlowLayout());
        if (function != null) {
            function.apply(jPanel, this);
        } else {
            jButton = new JButton(I18nBundle.messages("ut.test.file.merge", "ut.test.file.append"));
            jButton.addActionListener(event -> this.apply(WriteMode.MERGE));
            jPanel.add(jButton);
            jButton = new JButton(I18nBundle.message("ut.test.file.overwrite"));
            jButton.addActionListener(event -> this.apply(WriteMode.OVERWRITE));
            jPanel.add(jButton);

            jButton = new JButton(I18nBundle.message("ut.test.file.create"));
            jButton.addActionListener(event -> this.apply(WriteMode.CREATE));
            jPanel.add(jButton);
        }
        return jPanel;
    }

    /**
     * 选择生成用例写入模式
     * @param writeMode 写入模式
     */
    public void apply(WriteMode writeMode) {
        this.writeMode = writeMode;
        // Exit code 0 is DialogWrapper's OK code, so callers that check for OK treat any button
        // choice as confirmation.
        close(0);
    }

    public WriteMode getWriteMode() {
        return this.writeMode;
    }
}
