/*
 * Builds a tabbed pane of review-rule configuration tabs, one tab for each CheckTabComponent
 * returned by the application-level CheckTabComponentService, ordered by each tab's index. The
 * same component list drives isModified, apply, reset and dispose, so entries that are not Swing
 * components, and are never shown, still take part in them. The pane is exposed through
 * getTabbedPane and is not added to this panel by the constructor.
 */
package com.huawei.codeelf.common.settings.panel;

import com.huawei.codeelf.common.settings.panel.tab.CheckTabComponent;
import com.huawei.codeelf.common.settings.panel.tab.CheckTabComponentService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTabbedPane;

import java.awt.Component;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 审查规则配置tab面板主类
 *
 */
public class CheckMainPanel extends JPanel implements Disposable {
    private static final long serialVersionUID = 7856207326111100172L;

    private JBTabbedPane tabbedPane;
    /**
     * 二级tab页列表
     */
    private List<CheckTabComponent> components;
    private Project project;

    public CheckMainPanel(Project project) {
        this.project = project;
        tabbedPane = new JBTabbedPane(SwingConstants.TOP);

        addComponentToTabPanel();
    }

    /**
     * 加载tab类
     */
    private void addComponentToTabPanel() {
        CheckTabComponentService service = ApplicationManager.getApplication().getService(CheckTabComponentService.class);
        // Keeps the service's list as it is, since the sorted stream below orders only the tabs.
        // apply, reset and dispose therefore run in the service's order, not in index order.
        components = service.getComponents();
        components.stream().sorted(Comparator.comparing(CheckTabComponent::getIndex)).forEachOrdered(component -> {
            // Entries that are not AWT components cannot go into the pane and are skipped here,
            // but they remain in the list.
            if (component instanceof Component) {
                tabbedPane.add(component.getTitle(), (Component) component);
            }
        });
    }

    public JComponent getTabbedPane() {
        return this.tabbedPane;
    }

    @Override
    public void dispose() {
        // Disposes every tab, shown or not, and skips null entries.
        for (CheckTabComponent component : components) {
            if (component != null) {
                component.dispose();
            }
        }
    }

    public boolean isModified() {
        for (CheckTabComponent component : components) {
            // Returns at the first tab that reports a change, so the whole panel counts as
            // modified if any tab is.
            if (component.isModified()) {
                return true;
            }
        }
        return false;
    }

    public void apply() {
        for (CheckTabComponent component : components) {
            component.apply();
        }
    }

    public void reset() {
        for (CheckTabComponent component : components) {
            component.reset();
        }
    }
}
