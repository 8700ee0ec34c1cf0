/*
 * The left side lists classes with checkboxes, preselecting the uncovered ones; the right side
 * shows a CreateTestDialog for the class last clicked. Clicking a class name looks the class up by
 * its qualified name and swaps the right pane. One CreateTestDialog per class is cached in
 * configMap so its settings survive switching. The OK button is enabled only while at least one
 * class is checked, through the updateOkActionStatus callback. getSelectedClasses and getConfigMap
 * turn the UI state into the classes to test and a GenerateTestsModel per viewed class.
 */
package com.huawei.utcore.java.plugin.ui;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.ui.CommonDialog;
import com.huawei.utcore.common.utils.PluginInfoUtils;
import com.huawei.utcore.java.codegen.GenerateTestsModel;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.classMembers.MemberInfoBase;
import com.intellij.refactoring.ui.MemberSelectionTable;
import com.intellij.refactoring.util.classMembers.MemberInfo;
import com.intellij.ui.OnePixelSplitter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The ClassSelectDialog is supplied to show the create tests Dialog and generate tests
 */
public class ClassSelectDialog extends CommonDialog {
    private List<PsiClass> allClasses;
    private ClassSelectionPanel selectionPanel;
    private List<PsiClass> uncoveredClasses;
    private OnePixelSplitter mainSplitter;
    private Project project;
    /**
     * Holds a dialog for every class that has been shown on the right, checked or not.
     */
    private Map<PsiClass, CreateTestDialog> configMap = new HashMap<>();
    private Boolean isLLM = false;

    /**
     * constructor
     *
     * @param project           target project
     * @param allClasses        classes to list in the dialog
     * @param uncoveredClasses  uncovered classes. This provides default checked status for
     *                          the classes before user changes it
     * @param isLLM             describe 1. traditional tool
     *                                   2. large language model(LLM)
     */
    public ClassSelectDialog(@Nullable Project project, List<PsiClass> allClasses,
                             List<PsiClass> uncoveredClasses, Boolean isLLM) {
        super(project);
        setResizable(true);
        this.isLLM = isLLM;
        this.allClasses = allClasses;
        this.uncoveredClasses = uncoveredClasses;
        // Horizontal split giving the class list 40 percent of the width.
        mainSplitter = new OnePixelSplitter(false, 0.4F);
        this.project = project;
        setResizable(false);
        init();
    }

    /**
     * CenterPanel display
     *
     * @return javax.swing.JComponent
     */
    @Override
    protected JComponent createCenterPanel() {
        List<MemberInfo> allMember = allClasses.stream()
                .map(ClassMemberInfo::new).collect(Collectors.toList());
        List<MemberInfo> uncoveredMember = uncoveredClasses.stream()
                .map(ClassMemberInfo::new).collect(Collectors.toList());
        // Both lists are wrapped as ClassMemberInfo so rows show qualified names, which the click
        // handler below depends on.
        selectionPanel = new ClassSelectionPanel(allMember, uncoveredMember, this::updateOkActionStatus);
        selectionPanel.getToolBar().setPreferredSize(new Dimension(415, 80));
        int height = 600;
        if (PluginInfoUtils.isCodeMate()) {
            height = 570;
        }
        selectionPanel.setPreferredSize(new Dimension(UIUtils.getWidth(selectionPanel), height));

        MemberSelectionTable classTable = selectionPanel.getTable();
        // The panel's press-toggle listener is removed; this dialog reacts on release instead.
        selectionPanel.removeMouseClickListener();
        selectionPanel.setBorder(BorderFactory.createTitledBorder(""));
        classTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                int rowIdx = classTable.rowAtPoint(event.getPoint());
                int columnIdx = classTable.columnAtPoint(event.getPoint());
                if (rowIdx < 0 || columnIdx < 0) {
                    return;
                }
                // Only the name column opens the class on the right; column 0 holds the checkbox.
                if (columnIdx == 1) {
                    String qualifiedName = String.valueOf(classTable.getValueAt(rowIdx, columnIdx));
                    // The lookup searches the whole project scope by the cell text; if no class
                    // matches, the right pane stays as it was and the toolbar is not refreshed.
                    PsiClass psiClass = ReadAction.compute(() ->
                            ReadAction.compute(() -> JavaPsiFacade.getInstance(project)
                                    .findClass(qualifiedName, GlobalSearchScope.allScope(project))));
                    if (psiClass == null) {
                        return;
                    }
                    setSecondSplit(psiClass);
                }
                // Runs after any release inside a cell, so the toolbar recomputes the selection
                // whatever was clicked.
                selectionPanel.getToolBar().refreshSelected();
            }
        });
        selectionPanel.getTable().getEmptyText().setText(I18nBundle.message("ut.nothing.to.show"));
        mainSplitter.setFirstComponent(selectionPanel);
        mainSplitter.setResizeEnabled(false);
        // With no classes the dialog shows just the empty list, and neither the title nor the OK
        // state is set here.
        if (CollectionUtils.isEmpty(allClasses)) {
            return mainSplitter;
        }
        // The first class in the list is shown on the right at start, so it gets an entry in
        // configMap.
        setSecondSplit(allClasses.get(0));
        setTitle(I18nBundle.message("ut.generate.unit.test"));
        updateOkActionStatus();
        return mainSplitter;
    }

    private void setSecondSplit(PsiClass psiClass) {
        // Reusing the cached dialog keeps the user's earlier choices for that class instead of
        // rebuilding it.
        CreateTestDialog testDialog = configMap.get(psiClass);
        if (testDialog == null) {
            testDialog = new CreateTestDialog(psiClass, isLLM);
            int height = 690;
            if (PluginInfoUtils.isCodeMate()) {
                height = 540;
            }
            testDialog.getComponent().setPreferredSize(new Dimension(UIUtils.getWidth(testDialog.getComponent()),
                    UIUtils.getHeight(testDialog.getComponent())));
        }
        JPanel secondComp = new JPanel(new BorderLayout());
        secondComp.setBorder(new TitledBorder(""));
        secondComp.add(testDialog.getComponent());
        secondComp.add(new JPanel(), BorderLayout.WEST);
        // Put also runs for a cached dialog, where it stores the same pair again.
        configMap.put(psiClass, testDialog);
        mainSplitter.setSecondComponent(secondComp);
    }

    private void updateOkActionStatus() {
        // selectionPanel is assigned only after its constructor returns, so the null check covers
        // calls that arrive earlier.
        boolean isOkEnabled = selectionPanel != null && !CollectionUtils.isEmpty(selectionPanel.getSelectedMembers());
        setOKActionEnabled(isOkEnabled);
    }

    public List<PsiClass> getSelectedClasses() {
        // Every member is cast without filtering; all rows here come from PsiClass values.
        return selectionPanel.getSelectedMembers().stream()
                .map(en -> (PsiClass) en)
                .collect(Collectors.toList());
    }

    public Map<PsiClass, GenerateTestsModel> getConfigMap() {
        Map<PsiClass, GenerateTestsModel> testsModelMap = new HashMap<>();
        for (Map.Entry<PsiClass, CreateTestDialog> entry : configMap.entrySet()) {
            CreateTestDialog testDialog = entry.getValue();
            GenerateTestsModel myModel = testDialog.getModel();
            // set selected tests
            myModel.getSelectedMethods().clear();
            // The selected methods are cleared just before this, so repeated calls replace the
            // selection rather than pile it up.
            myModel.addMethods(testDialog.getSelectedMethod());
            myModel.addAllMethods(testDialog.getAllMethods());
            List<PsiMember> mockMembers = testDialog.getSelectedMockMembers().stream().
                    map(MemberInfoBase::getMember).collect(Collectors.toList());
            mockMembers.forEach(myModel::addMockMembers);
            testsModelMap.put(entry.getKey(), myModel);
        }
        return testsModelMap;
    }
}
