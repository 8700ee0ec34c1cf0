/*
 * Shows each proposed library as a checkbox labelled group:artifact:version, lets the user untick
 * some, and on OK adds the ticked ones to the module and reloads the project. createCenterPanel
 * builds the checkboxes into the checkBoxes field. The OK listener in createSouthPanel reads that
 * field back and maps each label to its descriptor through a map keyed by the same label text. The
 * OK button also stores the auto-import setting from the bottom-left checkbox, while the cancel
 * button only cancels.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.ui.CommonDialog;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.utils.DependencyUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ExternalLibraryDescriptor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AddDependencyConfirmDialog extends CommonDialog {
    private final List<ExternalLibraryDescriptor> descriptors;
    /**
     * Filled only when OK is pressed, from the checkboxes' state at that moment.
     */
    private final List<ExternalLibraryDescriptor> selectedDescriptors = new ArrayList<>();
    private final List<JBCheckBox> checkBoxes = new ArrayList<>();
    private final Module module;

    public AddDependencyConfirmDialog(Module module, List<ExternalLibraryDescriptor> descriptors) {
        super(module.getProject());
        this.descriptors = descriptors;
        this.module = module;
        setTitle(I18nBundle.message("ut.add.dependency"));
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel centerPanel = new JPanel();
        // Height is 30 pixels per library, matching each checkbox's preferred height; three
        // descriptors give 500 by 90, and an empty list gives height 0.
        centerPanel.setPreferredSize(new Dimension(500, 30 * descriptors.size()));
        centerPanel.setLayout(new GridLayout(descriptors.size(), 1));
        centerPanel.setBorder(BorderFactory.createCompoundBorder(UIUtil.getTextFieldBorder(), BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        centerPanel.setBackground(UIUtil.getEditorPaneBackground());
        // Cleared first so the list holds only the boxes of this panel, keeping it aligned with
        // the label map built in createSouthPanel.
        checkBoxes.clear();
        for (ExternalLibraryDescriptor descriptor : descriptors) {
            JBCheckBox checkBox = new JBCheckBox(
                    descriptor.getLibraryGroupId() + ":" + descriptor.getLibraryArtifactId() + ":" +
                            descriptor.getPreferredVersion());
            checkBox.setPreferredSize(new Dimension(500, 30));
            checkBox.setSelected(true);
            checkBox.setBackground(UIUtil.getEditorPaneBackground());
            checkBox.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            checkBoxes.add(checkBox);
            centerPanel.add(checkBox);
        }
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(centerPanel);
        String msg = "<html>" + I18nBundle.message("ut.add.dependency.msg") + "</html>";
        JLabel label = new JLabel(msg);
        mainPanel.add(label, BorderLayout.NORTH);
        return mainPanel;
    }

    @Override
    protected JComponent createSouthPanel() {
        // Keys use the exact label format of createCenterPanel so a checkbox's text finds its
        // descriptor; if two descriptors share group, artifact and version, the later one
        // overwrites the earlier and both boxes resolve to it.
        Map<String, ExternalLibraryDescriptor> maps = new HashMap<>();
        descriptors.forEach(descriptor -> {
            maps.put(descriptor.getLibraryGroupId() + ":" + descriptor.getLibraryArtifactId() + ":" + descriptor.getPreferredVersion(), descriptor);
        });
        JBCheckBox ignoreAll = new JBCheckBox(I18nBundle.message("ut.check.test.framework.disable"));
        ignoreAll.setSelected(false);
        JButton addBtn = new JButton(I18nBundle.message("ut.ok"));
        addBtn.addActionListener(e -> {
            // Closes the dialog with an OK result before the dependencies are added.
            super.doOKAction();
            selectedDescriptors.clear();
            for (JBCheckBox checkBox : checkBoxes) {
                String content = checkBox.getText();
                ExternalLibraryDescriptor descriptor = maps.get(content);
                // Every box starts ticked, so only the ones the user unticked are left out.
                if (checkBox.isSelected()) {
                    selectedDescriptors.add(descriptor);
                } else {
                    selectedDescriptors.remove(descriptor);
                }
            }
            for (ExternalLibraryDescriptor descriptor : selectedDescriptors) {
                DependencyUtil.addDependency(module, descriptor.getLibraryGroupId(), descriptor.getLibraryArtifactId(), descriptor.getPreferredVersion());
            }
            // The reload runs once after all additions rather than once per library.
            DependencyUtil.reloadProject(module);
            // Ticking the bottom-left box stores "disabled"; leaving it clear stores "enabled".
            UTBotSettingsState.getInstance().setEnableAutoImport(ignoreAll.isSelected() ? "disabled" : "enabled");
        });
        JButton btnSkip = new JButton(I18nBundle.message("ut.cancel"));
        btnSkip.addActionListener(e -> super.doCancelAction());
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(addBtn);
        btnPanel.add(btnSkip);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(ignoreAll, BorderLayout.WEST);
        mainPanel.add(btnPanel);
        return mainPanel;
    }
}
