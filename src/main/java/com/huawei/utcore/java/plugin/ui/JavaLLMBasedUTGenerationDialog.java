/*
 * Dialog where the user picks a test framework and a mock framework for one method. The
 * constructor fills the test list and selects the module's defaults. It then fills the mock list
 * to match and refills it whenever the test selection changes. Callers read both choices back as
 * display strings.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.ui.CommonDialog;
import com.huawei.utcore.java.utils.DependencyUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.psi.PsiMethod;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks for the test and mock framework before the model writes tests for one method. The lists
 * hold the Java frameworks (Spring Boot only for controllers, PowerMock only with JUnit 4); the
 * defaults come from the libraries the module already has.
 */
public class JavaLLMBasedUTGenerationDialog extends CommonDialog {
    private final JComboBox<String> testFrameworkBox = new JComboBox<>();

    private final JComboBox<String> mockFrameworkBox = new JComboBox<>();

    public JavaLLMBasedUTGenerationDialog(PsiMethod psiMethod) {
        super(psiMethod.getProject());
        // Spring Boot test frameworks are listed only when the method's class is a controller.
        boolean isController = PsiClassUtil.isController(psiMethod.getContainingClass());
        for (TestFrameworkEnum testFramework : TestFrameworkEnum.values()) {
            if (testFramework.getLanguage() == Language.JAVA && (isController || !testFramework.isSpringBoot())) {
                testFrameworkBox.addItem(testFramework.getValue());
            }
        }
        // If a default value is not in a box's list, setSelectedItem leaves the selection
        // unchanged, so the box keeps its first item.
        Pair<TestFrameworkEnum, MockFrameworkEnum> defaults = DependencyUtil.getDefaultFramework(psiMethod, true);
        testFrameworkBox.setSelectedItem(defaults.getLeft().getValue());
        // The mock list is filled after the default test framework is selected, so PowerMock is
        // offered only when that default is JUnit 4.
        fillMockFrameworks();
        mockFrameworkBox.setSelectedItem(defaults.getRight().getValue());
        // The listener is attached after the defaults are set, so setting up the selection does
        // not trigger a refill. Item events fire on both deselect and select, so one change
        // refills the mock list twice, and each refill keeps the current choice.
        testFrameworkBox.addItemListener(event -> fillMockFrameworks());
        init();
        setTitle(I18nBundle.message("ut.generate.unit.test"));
    }

    private void fillMockFrameworks() {
        // The current mock choice is saved before clearing. If it is no longer offered, for
        // example PowerMock after switching away from JUnit 4, restoring it has no effect and the
        // first listed item stays selected.
        Object selected = mockFrameworkBox.getSelectedItem();
        mockFrameworkBox.removeAllItems();
        for (MockFrameworkEnum mockFramework : MockFrameworkEnum.values()) {
            if (mockFramework.getLanguage() != Language.JAVA) {
                continue;
            }
            // The constant's value is compared against the selection, so a null selection still
            // works and excludes PowerMock.
            if (mockFramework == MockFrameworkEnum.POWERMOCK
                    && !TestFrameworkEnum.JUNIT4.getValue().equals(testFrameworkBox.getSelectedItem())) {
                continue;
            }
            mockFrameworkBox.addItem(mockFramework.getValue());
        }
        if (selected != null) {
            mockFrameworkBox.setSelectedItem(selected);
        }
    }

    /**
     * When nothing is selected this returns the string "null", not null.
     */
    public String getTestFramework() {
        return String.valueOf(testFrameworkBox.getSelectedItem());
    }

    public String getMockFramework() {
        return String.valueOf(mockFrameworkBox.getSelectedItem());
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        // Two rows of label and box in a 2 by 2 grid, with 4-pixel gaps.
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(new JLabel(I18nBundle.message("ut.test.framework") + ":"));
        panel.add(testFrameworkBox);
        panel.add(new JLabel(I18nBundle.message("ut.mock.framework") + ":"));
        panel.add(mockFrameworkBox);
        return panel;
    }
}
