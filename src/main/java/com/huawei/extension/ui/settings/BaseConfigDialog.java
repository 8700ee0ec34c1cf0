/*
 * Builds a read-only settings panel that lists every jar reported by the project's
 * JarManagementServiceLocal, showing each one's id, name and version in non-editable text fields.
 * Each jar takes four grid rows, three label and field pairs followed by a separator, and a
 * vertical glue row at the end pushes the entries to the top. The panel is built once in the
 * constructor and handed out by getRootPanel. If the project is missing or disposed, or has no jar
 * service, the root panel stays empty apart from its border.
 */
package com.huawei.extension.ui.settings;

import com.huawei.extension.i18.I18nBundle;
import com.huawei.extension.model.JarInfo;
import com.huawei.extension.service.JarManagementServiceLocal;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class BaseConfigDialog {
    private final Project project;

    private JPanel rootPanel;

    public BaseConfigDialog(Project project) {
        this.project = project;
        init();
    }

    private void init() {
        initJarInfoUI();
    }

    private void initJarInfoUI() {
        // rootPanel is created before the early returns below, so getRootPanel does not return
        // null after construction.
        rootPanel = new JPanel(new BorderLayout());
        rootPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel labelPanel = new JPanel(new GridBagLayout());
        // One constraints object is shared by every add call; each call sets the fields it needs,
        // and any field it leaves alone keeps its previous value.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = JBUI.insets(5);
        gbc.anchor = GridBagConstraints.WEST;

        if (Objects.isNull(project) || project.isDisposed()) {
            return;
        }
        JarManagementServiceLocal jarManagementServiceLocal = JarManagementServiceLocal.getInstance(project);
        if (jarManagementServiceLocal == null) {
            return;
        }
        List<JarInfo> allLoadedJar = jarManagementServiceLocal.getAllLoadedJar();

        // Rows are numbered 4*i to 4*i+3. For the third jar (i = 2), id, name and version go on
        // rows 8, 9 and 10 and the separator on row 11.
        for (int i = 0; i < allLoadedJar.size(); i++) {
            JarInfo jar = allLoadedJar.get(i);
            addLabelAndText(gbc, 4 * i, labelPanel,
                I18nBundle.message("jar.id") + ": ", jar.getJarId());
            addLabelAndText(gbc, 4 * i + 1, labelPanel,
                I18nBundle.message("jar.name") + ": ", jar.getJarName());
            addLabelAndText(gbc, 4 * i + 2, labelPanel,
                I18nBundle.message("jar.version") + ": ", jar.getJarVersion());

            JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
            // The separator spans both columns; fill is still HORIZONTAL from the previous text
            // field, which stretches it across the panel.
            gbc.gridx = 0;
            gbc.gridy = 4 * i + 3;
            gbc.gridwidth = 2;
            gbc.weightx = 1.0;
            labelPanel.add(separator, gbc);
        }
        gbc.gridx = 0;
        // The glue goes on the first free row, 4 * size, and its weighty of 1.0 takes all spare
        // height so the entries stay at the top; with no jars it sits on row 0.
        gbc.gridy = 4 * allLoadedJar.size();
        gbc.gridwidth = 2;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        labelPanel.add(Box.createVerticalGlue(), gbc);

        JScrollPane tweaksAreaScrollPane = new JBScrollPane(labelPanel);
        tweaksAreaScrollPane.setVerticalScrollBarPolicy(JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        tweaksAreaScrollPane.setHorizontalScrollBarPolicy(JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Placed at NORTH, the scroll pane keeps its preferred height, and with horizontal
        // scrolling off the fields fit the available width.
        rootPanel.add(tweaksAreaScrollPane, BorderLayout.NORTH);
    }

    /**
     * Adds a label in column 0 and a read-only text field in column 1 on the given row. Fill is
     * not reset before the label, so every label after the first inherits HORIZONTAL from the
     * preceding field.
     */
    private void addLabelAndText(GridBagConstraints gbc, int gridy,
        JPanel labelPanel, String labelText, String txt) {
        JBLabel label = new JBLabel(labelText);
        gbc.gridx = 0;
        gbc.gridy = gridy;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        labelPanel.add(label, gbc);

        JTextField textField = new JTextField(txt);
        textField.setEditable(false);
        gbc.gridx = 1;
        gbc.gridy = gridy;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        labelPanel.add(textField, gbc);
    }

    public JPanel getRootPanel() {
        return rootPanel;
    }
}
