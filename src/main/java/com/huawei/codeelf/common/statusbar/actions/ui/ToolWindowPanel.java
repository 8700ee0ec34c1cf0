/*
 * Tool-window panel showing problems as a tree of file nodes with problem leaves, above a toolbar.
 * The map given at construction fills a ToolWindowTreeModel. Clicking a problem opens its file,
 * centres the caret on the problem and shows any highlight tooltip at that spot. The toolbar's
 * refresh rebuilds the tree from the current map and keeps previously expanded files open, quick
 * fix applies the selected problem's fix, and expand/collapse act on the whole tree. New data
 * appears only after setProblemsMap is followed by refresh.
 */
package com.huawei.codeelf.common.statusbar.actions.ui;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.statusbar.actions.BaseAction;
import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.icons.AllIcons;
import com.intellij.ide.CommonActionsManager;
import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorMouseHoverPopupManager;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.treeStructure.Tree;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 问题列表工具窗口面板
 */
public class ToolWindowPanel extends JPanel {
    /**
     * Needed by the click handler to look up the daemon code analyzer.
     */
    private Project project;
    /**
     * The BaseAction subclass that built this panel; exposed through getActionClass and not read
     * inside the panel.
     */
    private final Class<? extends BaseAction> actionClass;
    private final JTree tree;
    private final ToolWindowTreeModel model;
    /**
     * Replaceable through setProblemsMap but read only at construction and in refresh, so
     * replacing it does not redraw the tree by itself.
     */
    private Map<String, List<ProblemsWrapper>> problemsMap;

    /**
     * 构造函数
     *
     * @param project     项目
     * @param problemsMap 问题数据
     * @param actionClass 动作类型
     */
    public ToolWindowPanel(Project project, Map<String, List<ProblemsWrapper>> problemsMap, Class<? extends BaseAction> actionClass) {
        this.project = project;
        this.actionClass = actionClass;
        this.problemsMap = problemsMap;
        // The model is filled before the Tree is created, so the tree starts with the full data.
        model = new ToolWindowTreeModel();
        // Init tree mode by problems
        model.initTreeNode(this.problemsMap);
        tree = new Tree(model);
        tree.setCellRenderer(new MyTreeCellRenderer());
        // With the root hidden, the top-level rows are the file nodes.
        tree.setRootVisible(false);
        // Single selection ensures the click handler and quick fix each act on exactly one path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The listener reads the selection model, which the mouse press has already updated by the
        // time mouseClicked fires.
        tree.addMouseListener(new MouseClickListener());

        JPanel topToolBar = new JPanel();
        topToolBar.setLayout(new BorderLayout());
        // The toolbar must be built after tree is assigned, because the expander and quick-fix
        // action read that field.
        topToolBar.add(createActionGroup(topToolBar), BorderLayout.WEST);

        setLayout(new BorderLayout());
        add(topToolBar, BorderLayout.NORTH);

        JBScrollPane scrollPane = new JBScrollPane();
        scrollPane.setViewportView(tree);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * 刷新
     */
    public void refresh() {
        // Expanded rows are recorded before the rebuild, because initTreeNode replaces every node
        // and the model reload collapses them.
        List<TreePath> expandTreePath = new ArrayList<>();
        for (int i = 0; i < tree.getRowCount(); i++) {
            if (tree.isExpanded(i)) {
                expandTreePath.add(tree.getPathForRow(i));
            }
        }

        // Expanded files are remembered by canonical path rather than by node, since the rebuild
        // creates new node objects; this assumes every file node has a PsiFile with a virtual
        // file.
        List<String> expandClassFile = expandTreePath.stream()
                .map(TreePath::getLastPathComponent)
                .filter(obj -> obj instanceof MyClassTreeNode)
                .map(obj -> ((MyClassTreeNode) obj).getPsiFile().getVirtualFile().getCanonicalPath()).collect(Collectors.toList());

        // After this, only the file rows remain visible.
        model.initTreeNode(problemsMap);
        // Expand tree node
        if (CollectionUtils.isEmpty(expandClassFile)) {
            return;
        }

        // Row count is re-read as rows open, so later file rows shift down and are still reached.
        for (int i = 0; i < tree.getRowCount(); i++) {
            Object lastPathComponent = tree.getPathForRow(i).getLastPathComponent();
            if (lastPathComponent instanceof MyClassTreeNode classTreeNode) {
                String canonicalPath = classTreeNode.getPsiFile().getVirtualFile().getCanonicalPath();
                // Files expanded before the refresh open again, new files stay collapsed, and
                // files no longer in the map are simply not found.
                if (expandClassFile.contains(canonicalPath)) {
                    tree.expandRow(i);
                }
            }
        }
    }

    public JTree getTree() {
        return tree;
    }

    public Class<? extends BaseAction> getActionClass() {
        return actionClass;
    }

    public void setProblemsMap(Map<String, List<ProblemsWrapper>> problemsMap) {
        this.problemsMap = problemsMap;
    }

    /**
     * One expander is shared by the expand and collapse actions, and the toolbar panel serves as
     * their component.
     */
    private JComponent createActionGroup(JPanel panel) {
        final DefaultActionGroup group = new DefaultActionGroup();

        final MyTreeExpander treeExpander = new MyTreeExpander(tree);
        // Refresh action
        group.add(new MyRefreshAction(this));
        group.add(new QuickFixAction(this));

        // Expand action
        group.add(CommonActionsManager.getInstance().createExpandAllAction(treeExpander, panel));
        // Collapse action
        group.add(CommonActionsManager.getInstance().createCollapseAllAction(treeExpander, panel));

        // A horizontal toolbar whose target is the given panel, so its actions take their data
        // context from that panel.
        final ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("ToolwindowToolbar", group, true);
        actionToolbar.setTargetComponent(panel);
        return actionToolbar.getComponent();
    }

    class MouseClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A click that leaves no selection, or that lands on a file row, does nothing.
            TreePath selectedPath = tree.getSelectionModel().getSelectionPath();
            if (selectedPath == null) {
                return;
            }

            final Object node = selectedPath.getLastPathComponent();
            if (!(node instanceof ProblemTreeNode problemTreeNode)) {
                return;
            }

            ProblemsWrapper problemsWrapper = problemTreeNode.getProblemsWrapper();
            PsiFile psiFile = problemsWrapper.getPsiFile();
            // The file is opened immediately, and the caret work is queued on the event thread;
            // ModalityState.any() lets it run even while a modal dialog is showing.
            final Editor editor = EditorHelper.openInEditor(psiFile);
            ApplicationManager.getApplication().invokeLater(() -> {
                // With animation off, the editor jumps straight to the problem instead of
                // scrolling smoothly.
                EditorUtil.runWithAnimationDisabled(editor, () -> {
                    final CaretModel caretModel = editor.getCaretModel();
                    caretModel.removeCaret(caretModel.getCurrentCaret());
                    // Places the caret at the start of the problem's text range, and the next line
                    // scrolls it to the centre of the view.
                    caretModel.moveToOffset(problemsWrapper.getTextRange().getStartOffset());
                    editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);

                    // The cast to the implementation class gives access to findHighlightByOffset;
                    // a tooltip appears only when a highlight exists at the caret offset.
                    DaemonCodeAnalyzerImpl analyzer = (DaemonCodeAnalyzerImpl) DaemonCodeAnalyzer.getInstance(project);
                    HighlightInfo info = analyzer.findHighlightByOffset(editor.getDocument(), editor.getCaretModel().getOffset(), false);
                    if (info != null) {
                        EditorMouseHoverPopupManager.getInstance().showInfoTooltip(editor, info, editor.getCaretModel().getOffset(), false, true);
                    }
                });
            }, ModalityState.any());
        }
    }

    /**
     * Toolbar action that rebuilds the tree from the panel's current problem map.
     */
    static class MyRefreshAction extends MyAnAction {
        private final ToolWindowPanel toolWindowPanel;

        public MyRefreshAction(ToolWindowPanel toolWindowPanel) {
            super(() -> CommonBundle.message("toolbar.refresh.action.text"), AllIcons.Actions.Refresh);
            this.toolWindowPanel = toolWindowPanel;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            toolWindowPanel.refresh();
        }
    }

    /**
     * Toolbar action that applies the fix of the selected problem node; a selected file node does
     * nothing.
     */
    static class QuickFixAction extends MyAnAction {
        private final ToolWindowPanel toolWindowPanel;

        public QuickFixAction(ToolWindowPanel toolWindowPanel) {
            super(() -> CommonBundle.message("toolbar.quickfix.action.text"), AllIcons.Actions.EditSource);
            this.toolWindowPanel = toolWindowPanel;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            JTree tree = toolWindowPanel.getTree();
            TreePath selectionPath = tree.getSelectionPath();
            if (selectionPath == null) {
                return;
            }

            Object lastPathComponent = selectionPath.getLastPathComponent();
            if (lastPathComponent instanceof ProblemTreeNode problemTreeNode) {
                ProblemsWrapper problemsWrapper = problemTreeNode.getProblemsWrapper();
                // 执行操作，修改目标文件
                problemsWrapper.applyFix();
            }
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            // The action starts disabled and is enabled only when the selection is a problem node,
            // matching the check in actionPerformed.
            Presentation presentation = e.getPresentation();
            presentation.setEnabled(false);
            JTree tree = toolWindowPanel.getTree();
            TreePath selectionPath = tree.getSelectionPath();
            if (selectionPath == null) {
                return;
            }

            if (!(selectionPath.getLastPathComponent() instanceof ProblemTreeNode)) {
                return;
            }

            presentation.setEnabled(true);
        }
    }
}
