/*
 * Collects the options for generating a unit test for one source class and writes them into a
 * GenerateTestsModel that the caller reads back through getModel and the getters. The constructor
 * derives flags from the class. initUI then lays rows onto one GridBagLayout panel: package, class
 * name, test source root, test, mock and assertion frameworks, static mocking, data enhancement,
 * the method list and a mock-member table. LLM mode keeps only the test and mock frameworks and
 * the method list. Combo listeners push each change into the model and cascade: a new test
 * framework re-filters the mock frameworks, re-evaluates static mocking and recomputes the test
 * root. Static mocking and the method selection rebuild the mock table. Text validators add
 * messages to a shared set that, together with the method selection, gates the OK button.
 * doOKAction copies the selections into the model and hands it to ConfigCacheUtil.setCache, whose
 * values recoverConfig restores later.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.bean.AssertionFrameworkEnum;
import com.huawei.utcore.common.bean.Language;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.ui.CommonDialog;
import com.huawei.utcore.common.utils.Constant;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.java.bean.ConfigCache;
import com.huawei.utcore.java.codegen.GenerateStrategyEnum;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.huawei.utcore.java.utils.ConfigCacheUtil;
import com.huawei.utcore.java.utils.DependencyUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.IncrementalUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.huawei.utcore.java.utils.PsiUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeTooltip;
import com.intellij.ide.IdeTooltipManager;
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.ui.ComponentValidator;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.impl.source.PsiMethodImpl;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.ui.MemberSelectionTable;
import com.intellij.refactoring.ui.PackageNameReferenceEditorCombo;
import com.intellij.refactoring.util.classMembers.MemberInfo;
import com.intellij.testIntegration.TestIntegrationUtils;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 创建测试
 *
 **/
public final class CreateTestDialog extends CommonDialog {
    /**
     * The one GenerateTestsModel built from the source class; every listener writes into it, and
     * the caller reads it back once the dialog is done.
     */
    private final GenerateTestsModel model;

    /**
     * True when the source class already has a test file; refreshTestSourceBox then derives the
     * test root from that file's path instead of using the default.
     */
    private final boolean hasTestCase;

    /**
     * For controller classes, Spring Boot test frameworks are shown and BOOT_TEST is the default
     * outside LLM mode; the flag also selects which cached configuration recoverConfig loads.
     */
    private final boolean isController;

    /**
     * Only supplies the starting package text: setTestPackageName copies its text into a separate
     * input field, and edits flow from that field to the model, not back here.
     */
    private final PackageNameReferenceEditorCombo testPackageField;

    /**
     * 测试窗口类名编辑框
     */
    private final JBTextField testClassNameField = new JBTextField();

    /**
     * Shared GridBagLayout panel; each set* method adds one row at a fixed gridy, and
     * createCenterPanel wraps it for display.
     */
    private final JPanel contentPanel = new JPanel();

    /**
     * Holds "disabled"/"enabled"; stays empty in LLM mode because setStaticMock is never called
     * there.
     */
    private final JComboBox<String> staticMockBox = new JComboBox<>();

    private final JComboBox<String> testFrameworkBox = new JComboBox<>();

    private final JComboBox<String> mockFrameworkBox = new JComboBox<>();

    /**
     * Same two-entry scheme as the static mock box, and likewise empty in LLM mode.
     */
    private final JComboBox<String> enhanceDataBox = new JComboBox<>();

    private final JComboBox<String> assertionFrameworkBox = new JComboBox<>();

    /**
     * Read-only display of the test source root; its text is written only by refreshTestSourceBox.
     */
    private final TextFieldWithBrowseButton testSourceBox = new TextFieldWithBrowseButton();

    /**
     * Messages of the text validations that currently fail, keyed by message text so each field
     * adds or removes only its own entry; any entry keeps OK disabled.
     */
    private final Set<String> validationInfo = new HashSet<>();

    /**
     * Null until setMethodComponent runs, which is why the getters below fall back to empty lists.
     */
    private MethodSelectionPanel selectionMethodPanel;

    /**
     * Created by the first refreshMockObj call and reused afterwards; it stays null in LLM mode,
     * where no mock table is built.
     */
    private MemberSelectionTable mockTable;

    /**
     * LLM mode shows only the test framework, mock framework and method selection, and it changes
     * which frameworks are offered.
     */
    private final boolean isLLM;

    /**
     * Order matters: testPackageField and isController are read during initUI (package row,
     * framework filtering and defaults), so both are assigned before it, and init() comes last,
     * once contentPanel is filled.
     */
    public CreateTestDialog(PsiClass srcClass, boolean isLLM) {
        super(srcClass.getProject());
        model = new GenerateTestsModel(srcClass);
        this.isLLM = isLLM;
        // 判断是否已经存在测试类
        hasTestCase = PsiClassUtil.hasTestFile(model.getSrcClass());
        testPackageField = new PackageNameReferenceEditorCombo(model.getTestPackageName(), model.getProject(),
                "com.huawei.utbot.recents", "Choose Destination Package");
        isController = PsiClassUtil.isController(model.getSrcClass());
        initUI();
        init();
    }

    /**
     * 更新ok按钮的启用状态
     */
    private void updateOkActionStatus() {
        // OK needs at least one selected method; a null panel (before setMethodComponent) or an
        // empty selection disables it.
        boolean isOkEnabled = selectionMethodPanel != null && !CollectionUtils.isEmpty(
                selectionMethodPanel.getSelectedMembers());
        // Validators call this after clearing their own message, so a valid entry can still leave
        // OK disabled while the other field or the method list is failing.
        setOKActionEnabled(isOkEnabled && validationInfo.isEmpty()); // 如果validationInfo非空，按钮也被禁用
    }

    /**
     * 获取model
     *
     * @return model
     */
    public GenerateTestsModel getModel() {
        return model;
    }

    /**
     * 获取面板
     *
     * @return 面板
     */
    public JPanel getComponent() {
        // 面板已有内容时直接返回，否则先初始化
        if (contentPanel.getComponentCount() > 0) {
            return contentPanel;
        }
        // Reached only when contentPanel has no children; initUI adds rows and combo items without
        // clearing anything, so it is not repeated on a populated panel.
        initUI();
        return contentPanel;
    }

    /**
     * Methods checked in the method table at the moment of the call; an empty list when the table
     * was never built.
     */
    public List<PsiMethod> getSelectedMethod() {
        if (selectionMethodPanel == null) {
            return new ArrayList<>();
        }
        return selectionMethodPanel.getSelectedMethod();
    }

    /**
     * Returns the selected display value; with no selection, String.valueOf yields the text "null"
     * rather than null.
     */
    public String getTestFramework() {
        return String.valueOf(testFrameworkBox.getSelectedItem());
    }

    public String getMockFramework() {
        if (mockFrameworkBox != null) {
            return String.valueOf(mockFrameworkBox.getSelectedItem());
        }
        return MockFrameworkEnum.MOCKITO.getValue();
    }

    /**
     * Copies the checked rows of the mock table into a new list, so changes to the result do not
     * touch the table's own collection; the list is empty in LLM mode.
     */
    public List<MemberInfo> getSelectedMockMembers() {
        if (mockTable == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mockTable.getSelectedMemberInfos());
    }

    /**
     * Every method listed in the method panel, checked or not; doOKAction stores these alongside
     * the selection.
     */
    public List<PsiMethod> getAllMethods() {
        if (selectionMethodPanel == null) {
            return new ArrayList<>();
        }
        return selectionMethodPanel.getAllMethods();
    }

    // 初始化界面
    private void initUI() {
        // Seeds the holder field that setTestClassName copies into the visible input.
        testClassNameField.setText(model.getTestClassName());
        GridBagLayout gridBagLayout = new GridBagLayout();
        contentPanel.setLayout(gridBagLayout);
        // The test framework goes first: it syncs the model's test framework and test source
        // before the rows that depend on them (static mock rule, mock framework list).
        setTestFramework();
        if (!isLLM) {
            // 测试包名输入框
            setTestPackageName();
            // 测试类名输入框
            setTestClassName();
            setTestSource();
            // Set before setStaticMock, because setStaticMockBox enables static mocking only under
            // TEMPLATE_BASIC.
            model.setGenerateStrategy(GenerateStrategyEnum.TEMPLATE_BASIC);
            setStaticMock();
            setEnhancesData();
            setAssertionFramework();
            // Mock framework after the test framework row, since its item list is filtered by the
            // currently selected test framework.
            setMockFramework();
            // Restoring the cache last lets the cached choices override the defaults each row has
            // just selected, and their listeners cascade those choices.
            recoverConfig();
        } else {
            // In LLM mode only the mock framework row is added to the test framework.
            // recoverConfig still copies the cached static mock, data enhancement and assertion
            // values into the model, while the empty boxes ignore the selection.
            setMockFramework();
            recoverConfig();
        }
        // 布置方法
        setMethodComponent();
        setResizable(false);
        setTitle(I18nBundle.message("ut.generate.unit.test"));
        // 默认窗口尺寸
        int width = PluginInfoUtils.isCodeMateOrSnap() ? 655 : 640;
        // Panel height is rows times one combo height. For a 30-pixel combo, that gives 23 × 30 =
        // 690 pixels outside LLM mode and 12 × 30 = 360 in LLM mode. 19 rows are used when
        // isCodeMateOrSnap holds, because the package and class name rows are then not added.
        int rows;
        if (!isLLM) {
            rows = PluginInfoUtils.isCodeMateOrSnap() ? 19 : 23;
        } else {
            rows = 12;
        }
        // 调整全局窗口尺寸
        contentPanel.setPreferredSize(new Dimension(width, rows * UIUtils.getHeight(assertionFrameworkBox)));
    }

    /**
     * 设置断言器框架的下拉框
     */
    private void setAssertionFramework () {
        // 标签 断言器
        JLabel frameworkLabel = new JLabel(I18nBundle.message("ut.assertion.framework") + ":");
        setPanelFramework(frameworkLabel, assertionFrameworkBox, 9);
        // The items and the JUNIT default are set before the listener exists, so that selection
        // never reaches the model through an event; the sync at the end copies it over.
        AssertionFrameworkEnum[] assertionFrameworkEnums = AssertionFrameworkEnum.values();
        for (AssertionFrameworkEnum assertionFrameworkEnum : assertionFrameworkEnums) {
            assertionFrameworkBox.addItem(assertionFrameworkEnum.getValue());
        }
        // 默认选中
        assertionFrameworkBox.setSelectedItem(AssertionFrameworkEnum.JUNIT.getValue());
        // 监听器
        assertionFrameworkBox.addItemListener(e -> {
            // Each selection change also fires a DESELECTED event for the old item; only the
            // SELECTED event carries the new value.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                // 非单选
                return;
            }
            if (e.getItem() instanceof String) {
                model.setAssertionFramework(AssertionFrameworkEnum.getInstanceByValue((String) e.getItem()));
            }
        });
        // 同步当前选中项到model
        if (assertionFrameworkBox.getSelectedItem() instanceof String) {
            model.setAssertionFramework(AssertionFrameworkEnum.getInstanceByValue((String) assertionFrameworkBox.getSelectedItem()));
        }
    }

    /**
     * Data-enhancement row at gridy 7 with a help icon; "enabled" maps to true in the model,
     * anything else to false. The "disabled" default is chosen before the listener is added, so
     * the model changes only on later selections or through recoverConfig.
     */
    private void setEnhancesData() {
        JLabel enhanceDataLabel = new JLabel(I18nBundle.message("ut.test.data.enhancement") + ":");
        enhanceDataLabel.setPreferredSize(new Dimension(240, 30));
        int height = UIUtils.getHeight(enhanceDataBox);
        enhanceDataBox.setPreferredSize(new Dimension(288, height));
        enhanceDataBox.addItem("disabled");
        enhanceDataBox.addItem("enabled");
        JLabel helpLabel = new JLabel(AllIcons.General.ContextHelp);
        helpLabel.setToolTipText(I18nBundle.message("ut.test.data.enhancement.help"));
        JPanel row = new JPanel(Constant.FLOW_LEFT);
        row.setPreferredSize(new Dimension(600, height));
        row.add(enhanceDataLabel);
        row.add(enhanceDataBox);
        row.add(helpLabel);
        GridBagConstraints gbc = getGbc(0, 7);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 1;
        contentPanel.add(row, gbc);
        enhanceDataBox.setSelectedItem("disabled");
        enhanceDataBox.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                // 非单选
                return;
            }
            model.setEnhancesData("enabled".equals(enhanceDataBox.getSelectedItem()));
        });
    }

    /**
     * Read-only test source row at gridy 2; its text was already filled by the
     * refreshTestSourceBox call inside setTestFramework, which runs before this row is built.
     */
    private void setTestSource() {
        JLabel sourceLabel = new JLabel(I18nBundle.message("ut.test.source.root") + ":");
        sourceLabel.setPreferredSize(new Dimension(200, 30));
        int height = UIUtils.getHeight(testSourceBox);
        testSourceBox.setPreferredSize(new Dimension(384, height));
        testSourceBox.setEditable(false);
        JPanel row = new JPanel(Constant.FLOW_LEFT);
        row.setPreferredSize(new Dimension(600, height));
        row.add(sourceLabel);
        row.add(testSourceBox);
        JLabel helpLabel = new JLabel(AllIcons.General.ContextHelp);
        helpLabel.setToolTipText(I18nBundle.message("ut.test.source.root.note"));
        row.add(helpLabel);
        GridBagConstraints gbc = getGbc(0, 2);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 1;
        contentPanel.add(row, gbc);
    }

    /**
     * 在测试源目录框上显示当前路径的提示
     *
     * @param e MouseEvent
     */
    private void addTooltipListener(MouseEvent e) {
        IdeTooltip tooltip = new IdeTooltip(testSourceBox, e.getPoint(), new JBLabel(testSourceBox.getText()));
        IdeTooltipManager.getInstance().show(tooltip, true);
    }

    /**
     * 刷新测试源目录
     */
    private void refreshTestSourceBox() {
        // Starts from the first configured test source root and, when a test file already exists,
        // replaces it with the root that file lives under.
        String testSource = calcTestSource();
        if (this.hasTestCase) {
            Optional<File> file = IncrementalUtil.getTestFile(model.getSrcClass());
            if (file.isPresent()) {
                File testFile = file.get();
                String testFilePath = StringUtils.EMPTY;

                try {
                    testFilePath = testFile.getCanonicalPath();
                } catch (IOException e) {
                    LogUtil.error("testFile getCanonicalPath error", e);
                }

                String qualifiedName = model.getSrcClass().getQualifiedName();
                // A class without a qualified name leaves both the box and the model's test
                // directory unchanged.
                if (qualifiedName == null) {
                    return;
                }
                // The qualified name with its dots replaced becomes a regex for the package path:
                // replace inserts two backslashes, which the regex reads as one literal backslash.
                // E.g. "D:\p\src\test\java\com\a\FooTest.java" with "com.a.Foo" splits at
                // "com\a\Foo", leaving "D:\p\src\test\java\" as the root.
                String[] pathParts = testFilePath.split(qualifiedName.replace(".", "\\\\"));
                if (pathParts.length > 1) {
                    testSource = pathParts[0];
                    testSourceBox.setText(pathParts[0]);
                } else {
                    // Fallback when the package path is not found: cut at the first
                    // "\src\test\java" and keep that segment, e.g. "D:\p\src\test\java\x\Y.java"
                    // gives "D:\p\src\test\java". Paths without it, including the empty path left
                    // by a failed getCanonicalPath, keep the default root.
                    if (testFilePath.contains("\\src\\test\\java")) {
                        testSource = testFilePath.split("\\\\src\\\\test\\\\java")[0] + "\\src\\test\\java";
                    }
                }
            }
        }

        // Box and model receive the same value, so the displayed root is the one generation uses.
        testSourceBox.setText(testSource);
        model.setTestDirectory(testSource);
    }

    private String calcTestSource() {
        // Uses the first entry only; an empty list from FileUtil would throw
        // IndexOutOfBoundsException.
        List<String> testSources = FileUtil.getTestSourcesOrDefault(model.getSrcClass());
        return testSources.get(0);
    }
    /**
     * 测试框架下拉框
     */
    private void setTestFramework() {
        // 标签
        JLabel testFrameworkLabel = new JLabel(I18nBundle.message("ut.test.framework") + ":");
        setPanelFramework(testFrameworkLabel, testFrameworkBox, 3);
        for (TestFrameworkEnum testFrameworkEnum : TestFrameworkEnum.values()) {
            // Spring Boot frameworks appear only for controllers, and only JAVA-language
            // frameworks appear at all. TESTNG also needs LLM mode with isCodeArtsSnapPoc or
            // isCodeArtsSnapHCS true.
            if (isController || !testFrameworkEnum.isSpringBoot()) {
                // 只展示Java框架
                if (testFrameworkEnum.getLanguage() == Language.JAVA) {
                    if (testFrameworkEnum == TestFrameworkEnum.TESTNG) {
                        if (isLLM && (PluginInfoUtils.isCodeArtsSnapPoc() || PluginInfoUtils.isCodeArtsSnapHCS())) {
                            testFrameworkBox.addItem(testFrameworkEnum.getValue());
                        }
                    } else {
                        testFrameworkBox.addItem(testFrameworkEnum.getValue());
                    }
                }
            }
        }
        // 默认选中
        testFrameworkBox.setSelectedItem(getDefaultFramework().getValue());
        // 监听器
        testFrameworkBox.addItemListener(e -> {
            // Order inside the listener: the model gets the framework first, because
            // setStaticMockBox reads it from the model. Then the mock framework list is rebuilt,
            // which reselects its first entry and passes it to the model through the mock
            // listener. Last, the test root is recomputed.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                // 非单选
                return;
            }
            if (e.getItem() instanceof String) {
                model.setTestFramework(TestFrameworkEnum.getInstanceByValue((String) e.getItem()));
            }
            setStaticMockBox();
            // 刷新mock框架
            setMockFrameworkBox();
            refreshTestSourceBox();
        });
        // Runs once directly because the default was selected before the listener existed. If the
        // default framework is not among the items, the non-editable combo ignores it and keeps
        // the first added item, which the sync below copies to the model.
        refreshTestSourceBox();
        // 同步当前选中项到model
        if (testFrameworkBox.getSelectedItem() instanceof String) {
            model.setTestFramework(TestFrameworkEnum.getInstanceByValue((String) testFrameworkBox.getSelectedItem()));
        }
    }

    /**
     * Shared builder for a label-plus-combo row at gridy i: a 240-pixel label, a 288-pixel combo
     * and a 600-pixel row. Despite the parameter names, it also lays out the assertion and mock
     * rows.
     */
    private void setPanelFramework(JLabel testFrameworkLabel, JComboBox<String> testFrameworkBox, int i) {
        testFrameworkLabel.setPreferredSize(new Dimension(240, 30));
        int height = UIUtils.getHeight(testFrameworkBox);
        testFrameworkBox.setPreferredSize(new Dimension(288, height));
        JPanel row = new JPanel(Constant.FLOW_LEFT);
        row.setPreferredSize(new Dimension(600, height));
        row.add(testFrameworkLabel);
        row.add(testFrameworkBox);
        GridBagConstraints gbc = getGbc(0, i);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 1;

        contentPanel.add(row, gbc);
    }
    /**
     * Mock框架下拉框
     */
    private void setMockFramework() {
        // 标签
        JLabel mockFrameworkLabel = new JLabel(I18nBundle.message("ut.mock.framework") + ":");
        // Mock framework row at gridy 4. Unlike the other combos, its listener is attached before
        // the default is chosen, so choosing a different default fires it; the sync below covers
        // an unchanged or rejected default.
        setPanelFramework(mockFrameworkLabel, mockFrameworkBox, 4);
        setMockFrameworkBox();
        // 监听器
        mockFrameworkBox.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                // 非单选
                return;
            }
            if (e.getItem() instanceof String) {
                model.setMockFramework(MockFrameworkEnum.getInstanceByValue((String) e.getItem()));
            }
        });
        // 默认选中
        Pair<TestFrameworkEnum, MockFrameworkEnum> pair = DependencyUtil.getDefaultFramework(model.getPsiFile(), isLLM);
        // The default mock framework is the right side of the same dependency pair whose left side
        // getDefaultFramework uses.
        mockFrameworkBox.setSelectedItem(pair.getRight().getValue());
        // 同步当前选中项到model
        if (mockFrameworkBox.getSelectedItem() instanceof String) {
            model.setMockFramework(MockFrameworkEnum.getInstanceByValue((String) mockFrameworkBox.getSelectedItem()));
        }
    }

    /**
     * Rebuilds the list from scratch; removeAllItems clears the selection, and the first item
     * added becomes selected again.
     */
    private void setMockFrameworkBox() {
        if (mockFrameworkBox == null) {
            return;
        }
        mockFrameworkBox.removeAllItems();
        for (MockFrameworkEnum mockFramework : MockFrameworkEnum.values()) {
            // 仅展示Java的
            if (mockFramework.getLanguage() == Language.JAVA) {
                // PowerMock is listed when JUnit4 is selected, or TestNG in LLM mode; e.g. JUnit5
                // outside LLM mode never offers it.
                if (mockFramework == MockFrameworkEnum.POWERMOCK) {
                    // PowerMock仅在JUnit4或大模型模式下的TestNG中提供
                    if (TestFrameworkEnum.JUNIT4.getValue().equals(testFrameworkBox.getSelectedItem())) {
                        mockFrameworkBox.addItem(mockFramework.getValue());
                    }
                    if (isLLM && TestFrameworkEnum.TESTNG.getValue().equals(testFrameworkBox.getSelectedItem())) {
                        mockFrameworkBox.addItem(mockFramework.getValue());
                    }
                } else {
                    // JMockit is listed only in LLM mode with isCodeArtsSnapPoc or
                    // isCodeArtsSnapHCS true; every other Java mock framework is always listed.
                    if (mockFramework == MockFrameworkEnum.JMOCKIT) {
                        if (isLLM && (PluginInfoUtils.isCodeArtsSnapPoc() || PluginInfoUtils.isCodeArtsSnapHCS())) {
                            mockFrameworkBox.addItem(mockFramework.getValue());
                        }
                    } else {
                        mockFrameworkBox.addItem(mockFramework.getValue());
                    }
                }
            }
        }
    }

    private TestFrameworkEnum getDefaultFramework() {
        // Controllers outside LLM mode always start on BOOT_TEST; every other case takes the left
        // side of the project's dependency pair.
        if (isController && !isLLM) {
            return TestFrameworkEnum.BOOT_TEST;
        } else {
            Pair<TestFrameworkEnum, MockFrameworkEnum> pair = DependencyUtil.getDefaultFramework(model.getPsiFile(), isLLM);
            return pair.getLeft();
        }
    }

    private MockFrameworkEnum getDefaultMockFramework() {
        com.intellij.openapi.module.Module module = ModuleUtilCore.findModuleForFile(model.getSrcClass()
                .getContainingFile());
        if (module == null) {
            return MockFrameworkEnum.MOCKITO;
        }
        List<String> powermockLibraries = DependencyUtil.getLibraries(module, "org.powermock", "powermock-core");
        if (!CollectionUtils.isEmpty(powermockLibraries)) {
            return MockFrameworkEnum.POWERMOCK;
        }
        return MockFrameworkEnum.MOCKITO;
    }

    /**
     * 设置MockStatic是否可用：仅JUnit4/JUnit5且使用基础模板策略时可用
     */
    private void setStaticMockBox() {
        if (staticMockBox == null) {
            return;
        }
        // Example: JUnit5 with TEMPLATE_BASIC enables the box, while TestNG forces "disabled" and
        // greys it out. When forcing "disabled" changes the selection, the static mock listener
        // fires, turning static mocking off in the model and rebuilding the mock table.
        boolean isEnable =
                (model.getTestFramework() == TestFrameworkEnum.JUNIT5 || model.getTestFramework() == TestFrameworkEnum.JUNIT4)
                        && model.getGenerateStrategy() == GenerateStrategyEnum.TEMPLATE_BASIC;
        if (isEnable) {
            staticMockBox.setEnabled(true);
        } else {
            staticMockBox.setSelectedItem("disabled");
            staticMockBox.setEnabled(false);
        }
    }

    private void setMethodComponent() {
        // Private methods are dropped; each remaining method becomes a MethodMemberInfo row.
        Function<PsiMember, MemberInfo> toMemberInfo = MethodMemberInfo::new;
        // 方法信息列表
        List<MemberInfo> memberInfos = PsiMethodUtil.getValidMethods(model.getSrcClass())
                .stream()
                .filter(t -> !t.hasModifierProperty(PsiModifier.PRIVATE))
                .map(toMemberInfo)
                .collect(Collectors.toList());
        // With an existing test file, the uncovered methods come from IncrementalUtil; otherwise
        // every listed method counts as uncovered.
        List<MemberInfo> uncoveredMembers = PsiClassUtil.hasTestFile(model.getSrcClass()) ?
                IncrementalUtil.getAllUncoveredMethods(model.getSrcClass())
                        .stream()
                        .map(toMemberInfo)
                        .collect(Collectors.toList()) : memberInfos;
        // updateOkActionStatus is passed in so that selection changes re-evaluate the OK button.
        selectionMethodPanel = new MethodSelectionPanel(memberInfos, uncoveredMembers, this::updateOkActionStatus);
        if (!isLLM) {
            selectionMethodPanel.getToolBar().setHelpText(I18nBundle.message("ut.methods.help.text"));
            if (StringUtils.isNotEmpty(I18nBundle.message("ut.nothing.to.show"))) {
                selectionMethodPanel.getTable().getEmptyText().setText(I18nBundle.message("ut.nothing.to.show"));
            }
        }
        selectionMethodPanel.setPreferredSize(new Dimension(600, UIUtils.getHeight(selectionMethodPanel) * 6));
        selectionMethodPanel.getTable().getEmptyText().setText(I18nBundle.message("ut.nothing.to.show"));
        // Method list at gridy 10 with weighty 9, against 1 for each option row and 10 for the
        // mock table, so it takes much of any extra height.
        GridBagConstraints gbc = getGbc(0, 10);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 9;
        contentPanel.add(selectionMethodPanel, gbc);

        // The mock table (and the model's source class) is first built for the preselected methods,
        // and rebuilt when the selection callback fires.
        List<PsiMethod> uncoveredMethods = getSelectedMethod();

        if (!isLLM) {
            createMockSelectComp(uncoveredMethods);
        } else {
            MemberSelectionTableExt selectionMethodPanelTable = selectionMethodPanel.getTable();
            selectionMethodPanelTable.setLLM(true);
            // In LLM mode every row is unchecked, so the user starts from an empty selection.
            for (int i = 0; i < selectionMethodPanelTable.getRowCount(); i++) {
                selectionMethodPanelTable.setValueAt(false, i, 0);
            }
        }
    }

    /**
     * Mock table at gridy 11, built from the methods preselected at startup; refreshMockObj
     * creates mockTable here because it is still null.
     */
    private void createMockSelectComp(List<PsiMethod> mockMembers) {

        List<MemberInfo> mockMemberInfos = refreshMockObj(mockMembers);

        // 创建panel
        BaseSelectionTable mainPanel = new BaseSelectionTable(mockMemberInfos, mockMemberInfos);
        mainPanel.setBorder(BorderFactory.createTitledBorder(
                UIUtil.getTextFieldBorder(),
                I18nBundle.message("ut.select.mock") + ":"
        ));
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(mockTable);
        scrollPane.setPreferredSize(new Dimension(600, 90));
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
        mainPanel.add(scrollPane);
        // 布置到布局中
        GridBagConstraints gbc = getGbc(0, 11);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 10;
        contentPanel.add(mainPanel, gbc);

        // 方法选择变化时刷新mock对象
        selectionMethodPanel.setSelectedChangeCallbacks(List.of(() -> refreshMockObj(getSelectedMethod())));

        // Later method selection changes rebuild the mock rows through the callback registered
        // above, and this listener lets a press anywhere on a row toggle its checkbox.
        addTableListener();
    }

    private void addTableListener() {
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // A press outside any row gives -1 and is ignored; a non-Boolean cell counts as
                // unchecked, so the press checks it.
                int rowIdx = mockTable.rowAtPoint(e.getPoint());
                Boolean isCheck = false;
                if (rowIdx < 0) {
                    return;
                }
                if (mockTable.getValueAt(rowIdx, 0) instanceof Boolean) {
                    isCheck = (Boolean) mockTable.getValueAt(rowIdx, 0);
                }
                mockTable.setValueAt(!isCheck, rowIdx, 0);
            }
        };
        mockTable.addMouseListener(mouseListener);
    }

    /**
     * Called at startup, on static mock changes and on method selection changes. Each call
     * replaces all rows and re-checks every one, so any earlier unchecking is lost.
     */
    private List<MemberInfo> refreshMockObj(List<PsiMethod> mockMembers) {
        List<MemberInfo> memberInfos = PsiUtil.getMockMembers(model, mockMembers);
        // With static mocking disabled, class entries (PsiClass members) are removed and only
        // non-class members remain.
        if ("disabled".equals(staticMockBox.getSelectedItem())) {
            memberInfos = memberInfos.stream()
                    .filter(memberInfo -> !(memberInfo.getMember() instanceof PsiClass))
                    .collect(Collectors.toList());
        }
        if (mockTable == null) {
            // On the first call only, the zero-size header renderer hides the column titles and
            // the checkbox column is fixed at 27 pixels.
            mockTable = new MemberSelectionTable(memberInfos, null);
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setPreferredSize(new Dimension(0, 0));
            mockTable.getTableHeader().setDefaultRenderer(renderer);
            mockTable.getColumnModel().getColumn(0).setMaxWidth(27);
            mockTable.getColumnModel().getColumn(0).setPreferredWidth(27);
        } else {
            mockTable.setMemberInfos(memberInfos);
        }
        for (int i = 0; i < mockTable.getRowCount(); i++) {
            mockTable.setValueAt(true, i, 0);
        }
        if (StringUtils.isNotEmpty(I18nBundle.message("ut.nothing.to.show"))) {
            mockTable.getEmptyText().setText(I18nBundle.message("ut.nothing.to.show"));
        }
        return memberInfos;
    }

    private List<MemberInfo> filterMemberInfos(PsiClass targetClass) {
        return TestIntegrationUtils.extractClassMethods(targetClass, true).stream()
                .filter(memberInfo -> {
                    // 仅方法允许mock
                    PsiMember psiMember = memberInfo.getMember();
                    if (!(psiMember instanceof PsiMethodImpl)) {
                        return false;
                    }
                    PsiClass psiClass = psiMember.getContainingClass();
                    if (psiClass == null) {
                        return false;
                    }
                    if (PsiUtil.isPublicStatic(psiMember)) {
                        return psiClass.equals(model.getSrcClass());
                    }
                    if (psiClass.equals(model.getSrcClass()) && !ReadAction.compute(() -> psiClass.hasModifierProperty(PsiModifier.ABSTRACT))
                            && !ReadAction.compute(psiClass::isInterface)) {
                        return true;
                    }
                    if (ReadAction.compute(psiClass::getContainingClass) != null) {
                        if (ReadAction.compute(psiClass::getContainingClass).equals(model.getSrcClass())) {
                            return true;
                        }
                    }
                    return !psiClass.equals(model.getSrcClass())
                            && ReadAction.compute(() -> psiClass.hasModifierProperty(PsiModifier.ABSTRACT))
                            && !psiMember.hasModifierProperty(PsiModifier.ABSTRACT)
                            && psiMember.hasModifierProperty(PsiModifier.PUBLIC);
                })
                .map(en -> new MethodMemberInfo(en.getMember()))
                .collect(Collectors.toList());
    }

    /**
     * 测试类名输入框
     */
    private void setTestClassName() {
        // 标签
        JLabel classNameLabel = new JLabel(I18nBundle.message("ut.test.class.name") + ":");
        // Class name row at gridy 1.
        classNameLabel.setPreferredSize(new Dimension(200, 30));

        // 可输入文本框
        JBTextField classNameInput = new JBTextField();
        int height = UIUtils.getHeight(classNameInput);
        classNameInput.setPreferredSize(new Dimension(400, height));
        classNameInput.setText(testClassNameField.getText());
        classNameInput.setBounds(0, 0, 400, 30);

        // 注册回调：修改文本框输入时触发
        final Document document = classNameInput.getDocument();
        new ComponentValidator(getDisposable())
                .withValidator(() -> {
                    // 验证类名是否合法
                    String clsName = classNameInput.getText();
                    // The name must start with an uppercase ASCII letter followed only by letters
                    // or digits: "FooTest" passes, while "fooTest", "Foo_Test" and "" fail.
                    if (!clsName.matches("[A-Z][0-9a-zA-Z]*")) {
                        setOKActionEnabled(false);
                        // 此时ok按钮是禁用的，当有了validationInfo，ok按钮依然是禁用的
                        validationInfo.add(I18nBundle.message("ut.valid.cls.noncompliance"));
                        return new ValidationInfo(I18nBundle.message("ut.valid.cls.noncompliance"), classNameInput);
                    }
                    // Removing only this field's message leaves any package-name error in place;
                    // updateOkActionStatus then combines the remaining messages with the method
                    // selection.
                    validationInfo.remove(I18nBundle.message("ut.valid.cls.noncompliance"));
                    // 要结合其它状态更新按钮的启用状态
                    updateOkActionStatus();
                    return null;
                })
                .installOn(classNameInput);
        // 注册回调：修改文本框输入时先触发上面的validator，然后更新model.TestClassName
        document.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull final DocumentEvent e) {
                // Revalidates on every edit, then copies the whole text into the model even when
                // it is invalid; OK stays disabled in that case.
                ComponentValidator.getInstance(classNameInput).ifPresent(ComponentValidator::revalidate);
                Document doc = e.getDocument();
                try {
                    String packageName = doc.getText(0, doc.getLength());
                    model.setTestClassName(packageName);
                } catch (BadLocationException badLocationException) {
                    LogUtil.error("get packageName error", badLocationException);
                }
            }
        });

        JPanel row = new JPanel(Constant.FLOW_LEFT);
        row.setPreferredSize(new Dimension(600, height));
        row.add(classNameLabel);
        row.add(classNameInput);
        GridBagConstraints gbc = getGbc(0, 1);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The validator and listener are already installed, but the row is not added when
        // isCodeMateOrSnap holds, so the model keeps its initial test class name.
        if (PluginInfoUtils.isCodeMateOrSnap()) {
            // 模组IDE非默认IDE，不支持该功能
            return;
        }
        contentPanel.add(row, gbc);
    }

    /**
     * 测试包名输入框
     */
    private void setTestPackageName() {
        // 标签
        JLabel packageLabel = new JLabel(I18nBundle.message("ut.test.class.package") + ":");
        // Package row at gridy 0.
        packageLabel.setPreferredSize(new Dimension(200, 30));

        // 可输入文本框
        JBTextField packageInput = new JBTextField();
        packageInput.setPreferredSize(new Dimension(400, UIUtils.getHeight(packageInput)));
        packageInput.setText(testPackageField.getText());
        packageInput.setBounds(0, 0, 100, 30);
        packageInput.addMouseListener(new DarculaUIUtil.MouseHoverPropertyTrigger(new JLabel(), packageInput.getText()));

        // 注册回调：修改文本框输入时触发
        final Document document = packageInput.getDocument();
        new ComponentValidator(getDisposable())
                .withValidator(() -> {
                    // 验证包名是否合法
                    String packageName = packageInput.getText();
                    // The flag is true for an invalid name: one that is blank, ends with '.', or
                    // has any dot-separated segment not matching [a-z][0-9a-z]*. The endsWith
                    // check is needed because split drops trailing empty segments, so "com.a."
                    // would otherwise split cleanly. "com.example.test" passes; "com..a", "Com.a"
                    // and "com.my_pkg" fail.
                    boolean isCompliance = packageName.isBlank() || packageName.endsWith(".");
                    for (String module : packageName.split("\\.")) {
                        isCompliance |= !module.matches("[a-z][0-9a-z]*");
                    }
                    if (isCompliance) {
                        setOKActionEnabled(false);
                        // 此时ok按钮是禁用的，当有了validationInfo，ok按钮依然是禁用的
                        validationInfo.add(I18nBundle.message("ut.valid.pkg.noncompliance"));
                        return new ValidationInfo(I18nBundle.message("ut.valid.pkg.noncompliance"), packageInput);
                    }
                    validationInfo.remove(I18nBundle.message("ut.valid.pkg.noncompliance"));
                    updateOkActionStatus();
                    return null;
                })
                .installOn(packageInput);
        // 注册回调：修改文本框输入时先触发上面的validator，然后更新model.TestPackageName
        document.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull final DocumentEvent e) {
                ComponentValidator.getInstance(packageInput).ifPresent(ComponentValidator::revalidate);
                Document doc = e.getDocument();
                try {
                    String packageName = doc.getText(0, doc.getLength());
                    // Copies the full text into the model on every edit, valid or not.
                    model.setTestPackageName(packageName);
                } catch (BadLocationException badLocationException) {
                    LogUtil.error("get packageName error", badLocationException);
                }
            }
        });

        JPanel row = new JPanel(Constant.FLOW_LEFT);
        row.add(packageLabel);
        row.add(packageInput);
        GridBagConstraints gbc = getGbc(0, 0);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 1;
        // As with the class name row, the row is not added when isCodeMateOrSnap holds, even
        // though its validator is already installed.
        if (PluginInfoUtils.isCodeMateOrSnap()) {
            // 模组IDE非默认IDE，不支持该功能
            return;
        }
        contentPanel.add(row, gbc);

    }

    /**
     * 是否为静态方法添加mock的下拉框
     */
    private void setStaticMock() {
        // 标签
        JLabel staticMockLabel = new JLabel(I18nBundle.message("ut.mock.static") + ":");
        // Static mock row at gridy 5; the "disabled" default is chosen before the listener is
        // attached, so it sends no event to the model.
        staticMockLabel.setPreferredSize(new Dimension(240, 30));
        // 下拉框
        staticMockBox.setPreferredSize(new Dimension(288, UIUtils.getHeight(staticMockBox)));
        staticMockBox.addItem("disabled");
        staticMockBox.addItem("enabled");
        // 一行
        JPanel row = new JPanel(Constant.FLOW_LEFT);
        row.add(staticMockLabel);
        row.add(staticMockBox);
        // 布置到布局中
        GridBagConstraints gbc = getGbc(0, 5);
        gbc.insets = JBUI.insets(2);
        gbc.weightx = 1;
        gbc.weighty = 1;
        contentPanel.add(row, gbc);
        // 默认选中
        staticMockBox.setSelectedItem("disabled");
        // 给staticMockBox增加一个监听器
        staticMockBox.addItemListener(e -> {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                // 非单选
                return;
            }
            // Toggling static mocking updates the model and rebuilds the mock table, so class
            // entries appear or disappear.
            model.setStaticMock("enabled".equals(staticMockBox.getSelectedItem()));
            refreshMockObj(getSelectedMethod());
        });
        // Applies the framework/strategy rule once the box exists, using the framework already
        // synced into the model.
        setStaticMockBox();
    }

    private GridBagConstraints getGbc(final int gridx, final int gridy) {
        // Every row fills its cell. The gridy values in use are 0–5, 7, 9, 10 and 11, and
        // GridBagLayout gives empty rows no height, so the gaps at 6 and 8 add no space.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = gridx; // 当前组件的起点x坐标
        gbc.gridy = gridy; // 当前组件的起点y坐标
        return gbc;
    }

    /**
     * 创建对话框的中心面板
     *
     * @return 面板
     */
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel();
        // contentPanel sits in the center of a BorderLayout so that it fills the dialog body.
        panel.setLayout(new BorderLayout());
        panel.add(contentPanel);
        // 根据当前选择更新ok按钮状态
        updateOkActionStatus();
        return panel;
    }

    @Override
    protected void doOKAction() {
        // The base action runs first; afterwards the model's method lists are replaced with the
        // current table state.
        super.doOKAction();
        model.getSelectedMethods().clear();
        model.addMethods(getSelectedMethod());
        model.addAllMethods(getAllMethods());
        // The cache is written after the methods are stored but before the mock members below are
        // replaced.
        ConfigCacheUtil.setCache(model);
        // Clearing first means a repeated OK does not accumulate mock members; each selected
        // member is then registered together with the full selected list.
        model.getMockMembers().clear();
        List<MemberInfo> selectedMockMembers = getSelectedMockMembers();
        model.addSelectedMockMembers(selectedMockMembers.stream()
                .map(MemberInfoBase::getMember)
                .collect(Collectors.toList()));
        selectedMockMembers.stream()
                .map(MemberInfoBase::getMember)
                .forEach(member -> model.addMockMembers(member, selectedMockMembers));
    }

    /**
     * Action of cancel button
     */
    @Override
    public void doCancelAction() {
        super.doCancelAction();
    }

    /**
     * 恢复上次缓存的配置
     */
    private void recoverConfig() {
        // The cache is looked up by the controller flag, so controller and non-controller classes
        // restore separate settings; with no cache, all defaults stay.
        Optional<ConfigCache> cacheOpt = ConfigCacheUtil.getCache(isController);
        if (cacheOpt.isEmpty()) {
            return;
        }

        ConfigCache cache = cacheOpt.get();
        if (!isLLM) {
            String testFramework = cache.getTestFramework();
            TestFrameworkEnum testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(cache.getTestFramework());
            // When the cached framework differs, selecting it fires the test framework listener,
            // which rebuilds the mock list, static mock state and test root before the mock
            // framework below is restored.
            testFrameworkBox.setSelectedItem(testFramework);
            // The model follows the box, so when the box does not accept the cached value both
            // keep the previous selection.
            model.setTestFramework(TestFrameworkEnum.getInstanceByValue(getTestFramework()));

            mockFrameworkBox.setSelectedItem(cache.getMockFramework());
            model.setMockFramework(MockFrameworkEnum.getInstanceByValue(cache.getMockFramework()));
        }

        // These three settings are restored in both modes; in LLM mode the boxes are empty, so
        // only the model values change.
        staticMockBox.setSelectedItem(cache.getMockStaticMethods() ?
                "enabled" : "disabled");
        model.setStaticMock(cache.getMockStaticMethods());

        enhanceDataBox.setSelectedItem(cache.getEnhanceData() ?
                "enabled" : "disabled");
        model.setEnhancesData(cache.getEnhanceData());
        assertionFrameworkBox.setSelectedItem(cache.getAssertionFramework());
        model.setAssertionFramework(AssertionFrameworkEnum.getInstanceByValue(cache.getAssertionFramework()));
    }
}
