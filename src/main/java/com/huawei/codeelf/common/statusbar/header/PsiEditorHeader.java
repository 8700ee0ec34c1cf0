/*
 * Builds a notification bar that is attached as an editor header and steps through problems one at
 * a time. Callers configure it through the chained setters and then call show, which builds the
 * panel and opens the first problem. The Previous and Next links share one counter over the
 * problems, flattened in map key order. Each step calls showCodeInspectionInfo, which opens the
 * problem's file, moves the panel onto that editor, places the caret and shows the highlight
 * tooltip. The editor field tracks the editor that last received the header, and the close button
 * and Escape remove the header from it.
 */
package com.huawei.codeelf.common.statusbar.header;

import com.huawei.codeelf.common.statusbar.actions.ui.wrapper.ProblemsWrapper;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorMouseHoverPopupManager;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.panels.HorizontalLayout;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.ui.components.panels.Wrapper;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

/**
 * 在编辑器顶部显示问题导航栏
 *
 */
public class PsiEditorHeader {

    private static final Dimension DIMENSION = new Dimension(10, 0);

    private Editor editor;

    private String message;

    /**
     * Sorted by key, so both the navigation order and the first problem shown follow the ascending
     * string order of the keys.
     */
    private ConcurrentSkipListMap<String, List<ProblemsWrapper>> psiElementMap;

    private JPanel panel;

    /**
     * Resolved as a project-level service, so one instance and its state are shared per project.
     */
    public static PsiEditorHeader getInstance(Project project) {
        return project.getService(PsiEditorHeader.class);
    }

    public PsiEditorHeader setEditor(Editor editor) {
        // Detaches the header from the previously set editor, so the bar is not left on an editor
        // this instance no longer tracks.
        if (this.editor != null && this.editor.hasHeaderComponent()) {
            this.editor.setHeaderComponent(null);
        }
        this.editor = editor;
        return this;
    }

    public PsiEditorHeader setMessage(String message) {
        this.message = message;
        return this;
    }

    public PsiEditorHeader setPsiElementMap(Map<String, List<ProblemsWrapper>> psiElementMap) {
        // Copies the entries into a sorted map; the problem lists themselves are shared with the
        // caller.
        this.psiElementMap = new ConcurrentSkipListMap<>(psiElementMap);
        return this;
    }

    public void show() {

        panel = new JPanel();

        //背景颜色
        EditorColorsScheme globalScheme = EditorColorsManager.getInstance().getGlobalScheme();
        Color color = globalScheme.getColor(EditorColors.NOTIFICATION_BACKGROUND);
        panel.setBackground(color);

        //添加超链接
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentX(0f);
        panel.add(Box.createRigidArea(DIMENSION));
        panel.add(new JLabel(message));
        panel.add(Box.createRigidArea(new Dimension(50, 0)));
        panel.add(createLinksPanel());

        //默认展示第一个问题
        Optional<ProblemsWrapper> first = psiElementMap.firstEntry().getValue().stream().findFirst();
        first.ifPresent(wrapper -> {
            showCodeInspectionInfo(wrapper,true);
        });

        //关闭按钮
        JPanel rightPanel = new NonOpaquePanel(new BorderLayout());
        rightPanel.add(new Wrapper(createCloseLabel()), BorderLayout.EAST);
        panel.add(rightPanel);
    }


    @NotNull
    private JPanel createLinksPanel() {
        JPanel myLinksPanel = new NonOpaquePanel(new HorizontalLayout(JBUIScale.scale(16)));

        //索引数
        AtomicInteger index = new AtomicInteger(1);

        //件数
        List<ProblemsWrapper> psiElements = new ArrayList<>();

        ConcurrentSkipListMap<String, List<ProblemsWrapper>> psiElementTextMate = psiElementMap;

        // Flattens every list in key order, so the position n shown in the label is
        // psiElements.get(n - 1).
        for(Map.Entry<String, List<ProblemsWrapper>> entry : psiElementTextMate.entrySet()) {
            psiElements.addAll(entry.getValue());
        }

        long totalCount = psiElements.size();
        JLabel label = new JLabel(index.intValue() + " / " + totalCount);
        HyperlinkLabel previous = new HyperlinkLabel("Previous");

        //上一个
        previous.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e) {
                if (index.get() <= 1) {
                    return;
                }
                // Moving back passes false, so the caret lands at the end of the range. Example:
                // at 3 / 5, a click gives 2 / 5 and shows psiElements.get(1). At 1, a click does
                // nothing.
                int tempIndex = index.decrementAndGet();
                label.setText(tempIndex + " / " + totalCount);
                // 更新代码高亮显示
                showCodeInspectionInfo(psiElements.get(tempIndex - 1),false);
            }
        });

        myLinksPanel.add(previous);
        myLinksPanel.add(label);
        HyperlinkLabel next = new HyperlinkLabel("Next");

        //下一个
        next.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e) {
                // Stops at the last problem. Example: with 5 problems at 4 / 5, a click gives 5 /
                // 5 and shows psiElements.get(4) with the caret at its start.
                if (index.get() == totalCount) {
                    return;
                }
                int tempIndex = index.incrementAndGet();
                label.setText(tempIndex + " / " + totalCount);
                // 更新代码高亮显示
                showCodeInspectionInfo(psiElements.get(tempIndex - 1),true);
            }
        });

        myLinksPanel.add(next);
        return myLinksPanel;
    }

    @NotNull
    private JLabel createCloseLabel() {
        JLabel closeLabel = new JLabel(null, AllIcons.Actions.Close, SwingConstants.RIGHT);
        closeLabel.setBorder(JBUI.Borders.empty(2));
        closeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Removes the header from whichever editor last received it, since
                // showCodeInspectionInfo reassigns this field on every step.
                if (PsiEditorHeader.this.editor != null) {
                    PsiEditorHeader.this.editor.setHeaderComponent(null);
                }
            }
        });
        return closeLabel;
    }

    private void showCodeInspectionInfo(ProblemsWrapper wrapper, boolean goForward) {

        //当前展示的文件和Editor
        editor = EditorHelper.openInEditor(wrapper.getPsiFile());
        Project project = wrapper.getPsiFile().getProject();

        // The editor field now holds the problem file's editor. Setting the same panel here moves
        // the bar to that editor, so it follows navigation across files.
        editor.setHeaderComponent(panel);

        // Binds Escape on the editor's root pane to remove the header. It prefers the editor from
        // the action's data context and falls back to the field when there is none.
        DumbAwareAction.create(e -> {
            Editor currentEditor = e.getData(CommonDataKeys.EDITOR);
            if (currentEditor == null) {
                currentEditor = editor;
            }

            currentEditor.setHeaderComponent(null);

        }).registerCustomShortcutSet(CommonShortcuts.ESCAPE, editor.getContentComponent().getRootPane());

        TextRange textRange = wrapper.getTextRange();

        // 设置 Caret
        CaretModel caretModel = editor.getCaretModel();

        //向前查找，说明当前正在高亮首行，否则高亮末行
        if (goForward) {
            // Forward steps clamp the start offset to at least 0, and backward steps clamp the end
            // offset to the document length, so moveToOffset gets an offset inside the document.
            caretModel.moveToOffset(Math.max(textRange.getStartOffset(), 0));
        } else {
            caretModel.moveToOffset(Math.min(textRange.getEndOffset(), editor.getDocument().getTextLength()));
        }
        ScrollingModel scrollingModel = editor.getScrollingModel();
        // Centers the caret. The tooltip is deferred until scrolling ends, so it appears at the
        // caret's final on-screen position.
        scrollingModel.scrollToCaret(ScrollType.CENTER);

        //保证弹窗在编辑器可见
        scrollingModel.runActionOnScrollingFinished(() -> {
            // An empty document gives -1 here, and then there is no highlight to show.
            int maxOffset = editor.getDocument().getTextLength() - 1;
            if (maxOffset == -1) {
                return;
            }

            // Looks up the highlight at the caret offset through the daemon analyzer's
            // implementation class. When none is found, no tooltip is shown.
            HighlightInfo info = ((DaemonCodeAnalyzerImpl) DaemonCodeAnalyzer.getInstance(project))
                    .findHighlightByOffset(editor.getDocument(), editor.getCaretModel().getOffset(), false);
            if (info != null) {
                //展示光标处的高亮信息弹窗
                EditorMouseHoverPopupManager.getInstance()
                        .showInfoTooltip(editor, info, editor.getCaretModel().getOffset(), false, true);
            }
        });
    }
}
