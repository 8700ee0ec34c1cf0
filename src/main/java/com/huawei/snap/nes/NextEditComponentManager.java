/*
 * Drives a step-by-step flow that shows suggested code edits in an IntelliJ editor as inline
 * inlays and applies them one at a time. Callers fill the list returned by getNextEditListCache.
 * init then binds an editor, checks the first entry against the document text and places a
 * shortcut hint and a tip at a line end. Clicks on the shortcut hint, caught by TabMouseListener,
 * move an entry through JUMP_TIPS, SHOW_DIFF and NAVIGATE_NEXT in handleTabAction; the last step
 * rewrites the lines in a write command and advances currentIndex. tabInfosMap, keyed by start
 * line, links each shortcut inlay to its state, and dispose removes every NES inlay and empties
 * that map. Inlay creation is deferred to the UI thread through invokeLater, so state read right
 * after these calls may not yet show the new inlays.
 */
package com.huawei.snap.nes;

import com.huawei.codeelf.common.decorations.TipEditorLinePainter;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.nes.model.NextEditData;
import com.huawei.snap.nes.model.TabInfos;
import com.huawei.snap.nes.model.TabState;
import com.huawei.snap.nes.render.DeleteRender;
import com.huawei.snap.nes.render.ShortcutRender;
import com.huawei.snap.nes.render.TipRender;
import com.huawei.snap.nes.util.NextEditDottingUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Name: NextEditComponentManager
 * Description: Next Edit 组件管理器
 *
 */
public class NextEditComponentManager {
    private static final Logger log = LoggerFactory.getLogger(NextEditComponentManager.class);

    private final Project project;
    /**
     * Set by init; every other instance method reads it, so none of them may run before init has
     * bound an editor.
     */
    private Editor editor;
    /**
     * After init this is the same list object as nextEditListCache, so clearing the cache also
     * empties this list.
     */
    private List<NextEditData> nextEditDataList;
    /**
     * Filled by callers through getNextEditListCache; init refuses to start while it is empty.
     */
    private List<NextEditData> nextEditListCache = new ArrayList<>();
    /**
     * One TabInfos per start line: a second tab for the same line replaces the first entry, and
     * dispose clears the whole map.
     */
    private Map<Integer, TabInfos> tabInfosMap = new HashMap<>();
    /**
     * Index of the shown suggestion in this project's list; each project's manager keeps its own.
     */
    private Integer currentIndex;
    /**
     * Offset subtracted from click points before the inlay hit test in TabMouseListener; set from
     * outside through setCurX and setCurY, and reset to zero whenever a tab in any state but
     * NAVIGATE_NEXT is created.
     */
    private int curX = 0;
    private int curY = 0;
    /**
     * True only while replaceCode runs inside the write command of applyModificationAndNavigate;
     * other code reads it through isUseTab.
     */
    private boolean useTab = false;

    public NextEditComponentManager(Project project) {
        this.project = project;
    }

    /**
     * 获取 Project 级别的 NextEditComponentManager 实例
     *
     * @param project 当前项目
     */
    public static NextEditComponentManager getInstance(Project project) {
        return project.getService(NextEditComponentManager.class);
    }

    /**
     * 初始化，设置Next Edit Suggestion更新列表和Indicator
     *
     * @param editor 当前编辑器
     */
    public boolean init(Editor editor) {
        // A null or empty cache leaves the editor unbound and returns false, and no listener is
        // added.
        if (ObjectUtils.isEmpty(nextEditListCache)) {
            return false;
        }
        this.editor = editor;
        nextEditDataList = nextEditListCache;
        // Starting at -1 makes initializeTabs look at entry 0 first; the index only moves to 0 if
        // that entry still matches the document.
        currentIndex = -1;
        initializeTabs();
        setupEventListeners();
        return true;
    }

    /**
     * 初始化 Tab 信息，设置 Tab TIP 及 SHORTCUT
     */
    private void initializeTabs() {
        // 获取下一个 nextEditData
        if (nextEditDataList.isEmpty()) {
            return;
        }
        // Reads the entry after currentIndex, so callers must make sure it exists, as
        // applyModificationAndNavigate does by checking nextIndex against the list size.
        final NextEditData currentNextEditData = nextEditDataList.get(currentIndex + 1);
        // 检查当前编辑器中对应行号范围的内容是否与对应的 originalCode 吻合
        if (isValidSuggestion(currentNextEditData)) {
            currentIndex++;
            int startLine = currentNextEditData.getStartLine();
            // Deferred to the UI thread, so the visible-line check and inlay creation happen after
            // this method has returned.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (startLine < getVisibleMinLine(editor) || startLine > getVisibleMaxLine(editor)) {
                    createTabForNes(currentNextEditData, TabState.JUMP_TIPS);
                } else {
                    createTabForNes(currentNextEditData, TabState.SHOW_DIFF);
                }
            });
        } else {
            // 下一个 nextEditData 无效, 清空 nextEditListCache
            clearNextEditListCache();
        }
    }

    /**
     * 创建并添加标签信息。
     *
     * @param nextEditData 提示编辑数据的建议代码修改。
     * @param tabState     需要添加的标签状态
     */
    private void createTabForNes(NextEditData nextEditData, TabState tabState) {
        // 获取当前编辑器的文档对象和起始行
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        // NAVIGATE_NEXT keeps the current click offset; every other state starts from zero.
        if (tabState != TabState.NAVIGATE_NEXT) {
            curX = 0;
            curY = 0;
        }
        // 根据状态确定 inline 元素添加工具的结束行
        int lineEndOffset;
        // A jump tip goes to the end of the caret's line, where the user is looking; all other
        // states sit at the end of the suggestion's first line.
        if (tabState == TabState.JUMP_TIPS) {
            int currentOffset = editor.getCaretModel().getOffset();
            int currentLine = document.getLineNumber(currentOffset);
            lineEndOffset = document.getLineEndOffset(currentLine);
        } else {
            lineEndOffset = document.getLineEndOffset(startLine);
        }

        // Covering is only considered for the NAVIGATE_NEXT tab; the other states pass false to
        // both renderers.
        boolean isNeedCover = tabState == TabState.NAVIGATE_NEXT && isNeedCover(nextEditData);
        // 基于文档状态在结束行添加 inline 元素
        Inlay<?> tabInlay = editor.getInlayModel().addInlineElement(lineEndOffset, true,
                new ShortcutRender(editor, nextEditData, tabState, isNeedCover));
        editor.getInlayModel().addInlineElement(lineEndOffset, true,
                new TipRender(editor, nextEditData, tabState, isNeedCover));

        // 生成此次修改的 TabInfos 并添加到 tabMap 中
        TabInfos tabInfos = new TabInfos(nextEditData, tabState, tabInlay);
        // Only the ShortcutRender inlay is stored, which is the one switchTabState repaints. The
        // click listener finds this entry by the start line of the clicked renderer's data.
        tabInfosMap.put(startLine, tabInfos);
        // Expands any folds over the suggestion's lines so the text the tab refers to is visible.
        ensureFoldingExpanded(nextEditData);
        if (tabState == TabState.SHOW_DIFF) {
            // The request event is sent only when the diff prompt is shown, not for jump tips or
            // the final apply tab.
            NextEditDottingUtil.editSuggestionRequest(project, nextEditData);
        }
    }

    /**
     * 确保代码编辑区的折叠状态是正确的。
     *
     * @param nextEditData next edit 内容。
     */
    private void ensureFoldingExpanded(NextEditData nextEditData) {
        // 获取编辑器的折叠模型
        FoldingModel foldingModel = editor.getFoldingModel();
        // 运行批量操作更新折叠状态
        foldingModel.runBatchFoldingOperation(() -> {
            // 遍历所有折叠区域
            FoldRegion[] foldRegions = foldingModel.getAllFoldRegions();
            for (FoldRegion foldRegion : foldRegions) {
                // 获取折叠区域的起始和结束行号
                int startLine = editor.getDocument().getLineNumber(foldRegion.getStartOffset());
                int endLine = editor.getDocument().getLineNumber(foldRegion.getEndOffset());
                if (overlapsWithNextEditData(startLine, endLine, nextEditData)) {
                    foldRegion.setExpanded(true);
                }
            }
        });
    }

    /**
     * 检查行号范围是否与 nextEditData 重叠。
     *
     * @param startLine    起始行号
     * @param endLine      结束行号
     * @param nextEditData next edit 内容
     * @return 是否重叠
     */
    private boolean overlapsWithNextEditData(int startLine, int endLine, NextEditData nextEditData) {
        return endLine >= nextEditData.getStartLine() && startLine <= nextEditData.getEndLine();
    }

    /**
     * 向编辑器设置事件监听器。
     */
    private void setupEventListeners() {
        editor.addEditorMouseListener(new TabMouseListener());
    }

    /**
     * 处理选项卡操作的函数。
     *
     * @param tabInfos 包含状态的选项卡信息对象。
     */
    void handleTabAction(TabInfos tabInfos) {
        NextEditData nextEditData = tabInfos.getNextEditData();
        // Each click advances one step: JUMP_TIPS to SHOW_DIFF, SHOW_DIFF to NAVIGATE_NEXT, and
        // NAVIGATE_NEXT applies the edit.
        if (tabInfos.getState() == TabState.JUMP_TIPS) {
            // 第一个Tip: 点击『高亮位置』跳转, 并更新Tab
            navigateToLine(nextEditData.getStartLine());
            // dispose must come before createTabForNes, because it clears tabInfosMap and would
            // otherwise drop the new SHOW_DIFF entry.
            dispose(editor);
            createTabForNes(nextEditData, TabState.SHOW_DIFF);
            // Updates the TabInfos passed in; the entry now held in tabInfosMap is the separate
            // one created on the line above.
            switchTabState(tabInfos, TabState.SHOW_DIFF);
        } else if (tabInfos.getState() == TabState.SHOW_DIFF) {
            // 第二个Tip: 添加SHORTCUT Tip和展示DIFF并更新Tab
            navigateToLine(nextEditData.getStartLine());
            // 展示DIFF(渲染Tip和DIFF)并更新Tab
            showSideBySideDiff(nextEditData);
            // Runs before the deferred work in showSideBySideDiff, which later clears the map and
            // stores a fresh NAVIGATE_NEXT TabInfos.
            switchTabState(tabInfos, TabState.NAVIGATE_NEXT);
        } else if (tabInfos.getState() == TabState.NAVIGATE_NEXT) {
            // 第三个Tip: 应用修改并导航到下一处
            applyModificationAndNavigate(nextEditData);
        }
    }

    /**
     * inlineElement显示代码中的视觉差异。
     *
     * @param nextEditData 提示编辑数据的建议代码修改。
     */
    private void showSideBySideDiff(NextEditData nextEditData) {
        // 使用现有代码显示差异
        ApplicationManager.getApplication().invokeLater(() -> {
            // Earlier tips are removed first, and the NAVIGATE_NEXT tab is created last, so
            // dispose cannot remove its map entry.
            dispose(editor);
            createMultiHighlighters(nextEditData);

            int startLine = nextEditData.getStartLine();
            // Last line the displayed block occupies, clamped to the document. Start 10 with 3
            // display lines in a 100-line file gives 12; start 98 gives min(101, 100) - 1 = 99.
            int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;

            // 计算行结束偏移并在那里添加 TIP
            boolean isNeedCover = isNeedCover(nextEditData);
            int endOffset;
            // A covering tip goes after the block's last line; otherwise it stays beside the first
            // line.
            if (isNeedCover) {
                endOffset = editor.getDocument().getLineEndOffset(endLine);
            } else {
                endOffset = editor.getDocument().getLineEndOffset(startLine);
            }
            editor.getInlayModel().addInlineElement(endOffset, true,
                    new TipRender(editor, nextEditData, TabState.SUGGESTED_CODE, isNeedCover));

            // 创建状态为NAVIGATE_NEXT的Tab
            createTabForNes(nextEditData, TabState.NAVIGATE_NEXT);
        });
        // These events are sent at once, before the deferred rendering above has run.
        NextEditDottingUtil.editSuggestionAccept(project, nextEditData);
        NextEditDottingUtil.codeRewriteRequest(project, nextEditData);
    }

    /**
     * 更改 inlay 元素的状态。
     *
     * @param tabInfos 包含状态的 inlay 信息。
     */
    private void switchTabState(TabInfos tabInfos, TabState newState) {
        tabInfos.setState(newState);
        // createTabForNes always stores a ShortcutRender inlay, so tabs made there are repainted
        // to show the new state.
        if (tabInfos.getInlay().getRenderer() instanceof ShortcutRender) {
            tabInfos.getInlay().update();
        }
    }

    /**
     * 创建文本 inlay 渲染器以显示差异。
     *
     * @param nextEditData 包含编辑信息的对象。
     */
    private void createMultiHighlighters(NextEditData nextEditData) {
        String originalCode = nextEditData.getOriginalCode();
        // getEditorCode runs before the empty check, so the line range must fit the document even
        // for pure insertions. A stale or empty original shows no deletion marker.
        if (!originalCode.equals(getEditorCode(nextEditData)) || originalCode.isEmpty()) {
            return;
        }
        Document document = editor.getDocument();
        int startOffset = document.getLineStartOffset(nextEditData.getStartLine());
        // Placed at the start of the first line and tied to the following text (false), so it
        // stays in front of that line's content.
        editor.getInlayModel().addInlineElement(startOffset, false, new DeleteRender(editor, nextEditData));
    }

    /**
     * 应用当前行的修改并导航到下一行。
     *
     * @param nextEditData 需要应用的 next edit 数据。
     */
    private void applyModificationAndNavigate(NextEditData nextEditData) {
        // 使用建议代码替换当前片段
        WriteCommandAction.runWriteCommandAction(project, (Runnable) () -> {
            // The flag is set around the replacement only, so isUseTab reports true just during
            // these document changes.
            useTab = true;
            replaceCode(nextEditData);
            useTab = false;
            NextEditDottingUtil.codeRewriteAccept(project, nextEditData);
            // 导航到下一个编辑位置
            int nextIndex = currentIndex + 1;
            // initializeTabs still checks the next entry against the document as it stands after
            // this replacement.
            if (nextIndex < nextEditDataList.size()) {
                NextEditData nextMod = nextEditDataList.get(nextIndex);
                ensureFoldingExpanded(nextMod);
                // dispose empties tabInfosMap before initializeTabs queues the next tab.
                dispose(editor);
                initializeTabs();
            } else {
                // 重置
                clearNextEditListCache();
                dispose(editor);
            }
        });
    }

    /**
     * 将当前插入符号位置移动到特定行。
     *
     * @param lineNumber 要导航到的行的编号。
     */
    private void navigateToLine(int lineNumber) {
        Document document = editor.getDocument();
        // An out-of-range line is ignored: the caret stays put, nothing scrolls and the flag below
        // is not set.
        if (lineNumber >= 0 && lineNumber < document.getLineCount()) {
            // The caret goes to the end of the line, the same offset where the tip inlays are
            // placed.
            int offset = document.getLineEndOffset(lineNumber);
            editor.getCaretModel().moveToOffset(offset);
            editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
            // The flag is static, so its value is shared by every editor.
            TipEditorLinePainter.isCompleting = true;
        }
    }

    /**
     * 替换编辑器中 nextEditData 包含的行数范围内的代码。
     * <p>
     * 此方法首先获取文档中的总行数，并检查 nextEditData 包含的行数范围是否完全包含在文档内。
     * 然后获取 nextEditData 包含的行数范围的起始和结束偏移量。如果该范围内的文本与 nextEditData 中的原始代码相同，
     * 则删除该范围内的所有文本，并在该位置插入 nextEditData 中的建议代码。
     *
     * @param nextEditData next edit 内容
     */
    private void replaceCode(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        int endLine = nextEditData.getEndLine();
        int totalLines = document.getLineCount();

        // Uses the same bounds rule as isValidSuggestion; an invalid range leaves the document
        // unchanged.
        if (startLine < 0 || endLine >= totalLines || startLine > endLine) {
            return;
        }

        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = document.getLineEndOffset(endLine);
        String editorCode = new TextRange(startOffset, endOffset).substring(document.getText());

        // 如果获取到的代码与 originalCode 相同，则删除该范围内的所有文本
        if (ObjectUtils.isNotEmpty(editorCode) && editorCode.equals(nextEditData.getOriginalCode())) {
            document.replaceString(startOffset, endOffset, "");
        }

        if (nextEditData.getOriginalCode().isEmpty()) {
            document.replaceString(startOffset, startOffset, "\n");
        }

        // 在该位置插入 nextEditData 中的建议代码
        document.replaceString(startOffset, startOffset, nextEditData.getSuggestCode());
    }

    /**
     * 检查当前编辑器中对应行号范围的内容是否与对应的原始代码吻合
     *
     * @param nextEditData next edit 内容
     * @return 是否吻合
     */
    private boolean isValidSuggestion(NextEditData nextEditData) {
        Document document = editor.getDocument();
        int startLine = nextEditData.getStartLine();
        int endLine = nextEditData.getEndLine();
        int totalLines = document.getLineCount();

        if (startLine < 0 || endLine >= totalLines || startLine > endLine) {
            // The logged line numbers are one-based.
            log.debug("[NES]The current nextEditData line number range ({}, {}) exceeds the actual range ({}, {}) of the current file.",
                    startLine + 1, endLine + 1, 1, totalLines + 1);
            return false;
        }

        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = document.getLineEndOffset(endLine);
        String editorCode = new TextRange(startOffset, endOffset).substring(document.getText());
        String originalCode = nextEditData.getOriginalCode();
        // An empty original means a pure insertion, which is accepted whatever text is there.
        if (originalCode.isEmpty() || editorCode.equals(originalCode)) {
            return true;
        }
        log.debug("[NES]The originalCode \"{}\" in nextEditData does not match the actual content \"{}\" in "
                + "the editing area.", originalCode, editorCode);
        return false;
    }

    /**
     * 获取编辑器当前行数范围内的code
     *
     * @param nextEditData next edit 内容
     * @return 编辑器的代码
     */
    private String getEditorCode(NextEditData nextEditData) {
        // Has no bounds check: both lines must lie inside the document, or the Document offset
        // lookups throw.
        Document document = editor.getDocument();
        int startOffset = document.getLineStartOffset(nextEditData.getStartLine());
        int endOffset = document.getLineEndOffset(nextEditData.getEndLine());
        return new TextRange(startOffset, endOffset).substring(document.getText());
    }

    /**
     * 删除编辑器中的所有 NES 内嵌元素。
     * 遍历结束后，清空此编辑器的标签数据映射列表。
     *
     * @param editor 要清理的编辑器。
     */
    public void dispose(Editor editor) {
        // Scans the whole document and removes inlays by renderer type alone, so tips from any
        // suggestion are removed, not just those of the current one.
        for (Inlay<?> inlay : editor.getInlayModel()
                .getInlineElementsInRange(0, editor.getDocument().getTextLength())) {
            if (isNesRenderer(inlay.getRenderer())) {
                inlay.dispose();
            }
        }
        // 重置
        tabInfosMap.clear();
    }

    /**
     * 检索当前滚动视图中可见的最大逻辑行号。
     *
     * @param editor 当前编辑器
     * @return 当前可视区域内的最大逻辑行号，如果不可用则为-1
     */
    public int getVisibleMaxLine(Editor editor) {
        if (editor == null) {
            return -1;
        }

        try {
            Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
            // 获取视图下边界的逻辑位置
            Point bottomPoint = new Point(visibleArea.x, visibleArea.y + visibleArea.height);
            // Maps the bottom-left corner of the visible rectangle, so a partly visible last line
            // counts.
            LogicalPosition logicalPos = editor.xyToLogicalPosition(bottomPoint);
            // 确保返回的行号不超过文档的总行数
            return Math.min(logicalPos.line, editor.getDocument().getLineCount() - 1);
        } catch (Exception e) {
            // 遇到意外错误时返回 -1，保持接口契约
            return -1;
        }
    }

    /**
     * 检索当前滚动视图中可见的最小逻辑行号。
     *
     * @param editor 当前编辑器
     * @return 当前可视区域内的最小逻辑行号，如果不可用则为-1
     */
    public int getVisibleMinLine(Editor editor) {
        if (editor == null) {
            return -1;
        }

        try {
            Rectangle visibleArea = editor.getScrollingModel().getVisibleArea();
            // 获取视图上边界的逻辑位置
            Point topPoint = new Point(visibleArea.x, visibleArea.y);
            LogicalPosition logicalPos = editor.xyToLogicalPosition(topPoint);
            // 确保不返回负值且保持接口契约
            return Math.max(logicalPos.line, 0);
        } catch (Exception e) {
            // 遇到意外错误时返回 -1
            return -1;
        }
    }

    /**
     * 检查给定编辑器上的指定渲染器是否可见。
     *
     * @param editor 要检查的编辑器。
     * @return 如果渲染器可见，则为 true；否则为 false。
     */
    public boolean isRenderVisible(Editor editor) {
        // Returns true as soon as any inlay of the three NES renderer types is found anywhere in
        // the document.
        for (Inlay<?> inlay : editor.getInlayModel()
                .getInlineElementsInRange(0, editor.getDocument().getTextLength())) {
            if (isNesRenderer(inlay.getRenderer())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查原始代码是否块状形式，以及
     * 它需要被展示代码覆盖。
     *
     * @param nextEditData next edit 内容
     * @return 是否需要遮盖标志
     */
    private boolean isNeedCover(NextEditData nextEditData) {
        // 仅对原始代码为空的纯新增代码进行遮盖
        if (ObjectUtils.isNotEmpty(nextEditData.getOriginalCode())) {
            return false;
        }
        // 如果代码片段中的行数不超过此值，则无需遮盖
        if (getCodeLineNum(nextEditData) <= 5) {
            // getCodeLineNum counts at least one line even for an empty original, so six or more
            // display lines are needed to reach the width check.
            return false;
        }
        // 如果可用宽度足够，则确保不遮盖。
        if (haveEnoughUsableWidth(editor, nextEditData)) {
            return false;
        }
        // 如果最长文本行和起始行之间的距离小于最小范围，则附加在结束行将是可行的。
        int startLine = nextEditData.getStartLine();
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;
        if (getLongestTextRowNum(editor, startLine, endLine) - startLine < 5) {
            return false;
        }
        return true;
    }

    public boolean hasCache() {
        // A value of -1 means init ran but no entry has passed validation yet. The check uses
        // nextEditListCache, which init makes the working list.
        return ObjectUtils.isNotEmpty(nextEditListCache) && (!Objects.equals(currentIndex, -1))
                && (currentIndex < nextEditListCache.size());
    }

    public void clearNextEditListCache() {
        if (nextEditListCache != null) {
            nextEditListCache.clear();
        }
    }

    /**
     * 判断是否为nes renderer
     *
     * @param renderer 渲染器
     * @return 是否为nes renderer
     */
    private boolean isNesRenderer(EditorCustomElementRenderer renderer) {
        // These three renderer types mark an inlay as belonging to this manager; a new NES
        // renderer must be added here, or dispose and isRenderVisible will not see it.
        return renderer instanceof TipRender || renderer instanceof ShortcutRender
                || renderer instanceof DeleteRender;
    }

    /**
     * 获取编辑器中 next edit 显示所占的行数
     *
     * @param nextEditData next edit 内容
     * @return 行数
     */
    public int getCodeLineNum(NextEditData nextEditData) {
        // String.split drops trailing empty parts, so "a\nb\n" counts as 2 lines and "" counts as
        // 1.
        int originalCodeLength = nextEditData.getOriginalCode().split("\n").length;
        int suggestionCodeLength = nextEditData.getSuggestCode().split("\n").length;
        return Math.max(suggestionCodeLength, originalCodeLength);
    }

    /**
     * 查找编辑器中最长文本行的位置。
     *
     * @param editor   要搜索的编辑器实例。
     * @param startRow 要考虑的块中的起始行。
     * @param endRow   要考虑的块中的最后一行。
     * @return 存在编辑器中最长文本行的行。
     */
    public int getLongestTextRowNum(@NotNull Editor editor, int startRow, int endRow) {
        Document document = editor.getDocument();
        int startOffset = document.getLineStartOffset(startRow);
        int endOffset = document.getLineEndOffset(endRow);
        String editorCode = new TextRange(startOffset, endOffset).substring(document.getText());
        String[] texts = editorCode.split("\n");
        int rowNum = startRow;
        String longestText = texts.length == 0 ? "" : texts[0];
        for (int i = 0; i < texts.length; i++) {
            // The strict comparison keeps the first of equally long rows: rows "ab", "abcd",
            // "abcd" from startRow 7 give 8.
            if (longestText.length() < texts[i].length()) {
                longestText = texts[i];
                rowNum = startRow + i;
            }
        }
        return rowNum;
    }

    /**
     * 此方法确定是否有足够的宽度可用于在指定编辑器内的{@code nextEditData}数据范围内存放块。
     * 它计算编辑器的可见宽度和对其进行渲染操作所需的宽度，然后检查可用空间是否大于块宽度。
     *
     * @param editor       选定代码块的编辑器实体。
     * @param nextEditData 包含起始行和渲染需求的推荐数据。
     * @return 当可用空间超过块宽度时为True，否则为False。
     */
    public boolean haveEnoughUsableWidth(@NotNull Editor editor, NextEditData nextEditData) {
        int startLine = nextEditData.getStartLine();
        // Uses the same clamped end line as showSideBySideDiff and isNeedCover.
        int endLine = Math.min(startLine + getCodeLineNum(nextEditData), editor.getDocument().getLineCount()) - 1;

        // 获取编辑器和文档的引用
        Document document = editor.getDocument();

        // 获取编辑器可视区域的宽度
        int visibleAreaWidth = editor.getScrollingModel().getVisibleArea().width;

        // 计算可用宽度，可用宽度=可视区域宽度-建议代码最长行宽-快捷键TIP宽度-渲染区域TIP宽度
        int usableWidth = visibleAreaWidth - getRenderWidth(editor, nextEditData);

        // 获取最长行文本
        int startOffset = document.getLineStartOffset(startLine);
        // Measures the existing text in that span, not the suggestion, whose width getRenderWidth
        // has already subtracted. Equal widths count as not enough.
        int endOffset = document.getLineEndOffset(endLine);
        String editorCode = new TextRange(startOffset, endOffset).substring(document.getText());

        // 检查可用宽度是否足够
        return getLongestTextWidth(editor, editorCode) < usableWidth;
    }

    /**
     * 计算特定编辑器内所提供代码建议渲染所需的总宽度。
     *
     * @param editor       一个编辑器实例，提供所需的字体信息。
     * @param nextEditData 包含建议代码和操作详情的对象。
     * @return 代码建议和操作的组合渲染宽度。
     */
    public int getRenderWidth(@NotNull Editor editor, NextEditData nextEditData) {
        // Each of the three parts gets 8 extra pixels; the diff part uses the suggestion's longest
        // line.
        int diffWidth = 8 + getLongestTextWidth(editor, nextEditData.getSuggestCode());
        int shortCutWidth = 8 + getLongestTextWidth(editor, ShortcutsUtil.getShortCutFormatted(
                "nexteditsuggestion.applyInlays"));
        int tipsWidth = 8 + getLongestTextWidth(editor, I18nBundle.message("next.edit.suggestion.replace"));
        return diffWidth + shortCutWidth + tipsWidth;
    }

    /**
     * 计算给定文本中最长行在特定编辑器中所需的宽度，中文字符使用组件字体度量。
     *
     * @param editor 文本正在评估的编辑器的实例。
     * @param text 需要测量其宽度的字符串。
     * @return 最长行文本在编辑器上的像素宽度。
     */
    public int getLongestTextWidth(@NotNull Editor editor, String text) {
        // Uses two font metrics: the editor's plain font for most characters and the component
        // font for CJK ideographs.
        FontMetrics metrics = editor.getContentComponent()
                .getFontMetrics(editor.getColorsScheme().getFont(EditorFontType.PLAIN));
        FontMetrics chineseMetrics = editor.getContentComponent()
                .getFontMetrics(editor.getContentComponent().getFont());
        // The line is chosen by character count in getLongestText and only then measured, so a
        // shorter line of wider characters is never the one measured.
        String longestLineText = getLongestText(text);
        int width = 0;
        for (Character c : longestLineText.toCharArray()) {
            // Characters in the CJK Unified Ideographs block, U+4E00 to U+9FFF, use the component
            // font. Each character is measured alone and the widths are summed.
            if (c >= 0x4E00 && c <= 0x9FFF) {
                width += chineseMetrics.stringWidth(String.valueOf(c));
            } else {
                width += metrics.stringWidth(String.valueOf(c));
            }
        }
        return width;
    }

    /**
     * 分割后从字符串数组中获取最长的文本行。
     *
     * @param text 长文本
     * @return 最长的文本行
     */
    public String getLongestText(String text) {
        String[] texts = text.split("\n");
        // Split of an empty string gives one empty element; text of only newlines gives none, so
        // an empty line is used then.
        String longestText = texts.length == 0 ? "" : texts[0];
        for (String subText : texts) {
            // The comparison is strict, so on a tie the earlier line is kept.
            longestText = longestText.length() < subText.length() ? subText : longestText;
        }
        return longestText;
    }

    public List<NextEditData> getNextEditDataList() {
        return nextEditDataList;
    }

    public List<NextEditData> getNextEditListCache() {
        // Returns the live list, so items callers add here become the suggestions that init works
        // through.
        return nextEditListCache;
    }

    public Map<Integer, TabInfos> getTabInfosMap() {
        // Returns the live map, which dispose clears.
        return tabInfosMap;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public void setCurX(int curX) {
        this.curX = curX;
    }

    public void setCurY(int curY) {
        this.curY = curY;
    }

    public boolean isUseTab() {
        return useTab;
    }

    /**
     * Name: TabMouseListener
     * Description: 监听编辑器的鼠标事件，判断鼠标是否点击在自定义图标上。
     *
     */
    private class TabMouseListener implements EditorMouseListener {

        @Override
        public void mouseClicked(@NotNull EditorMouseEvent event) {
            // MouseEvent.getPoint returns a new Point, so the shift in findInlayAtPoint does not
            // change the event's own coordinates.
            Inlay<?> inlay = findInlayAtPoint(event.getMouseEvent().getPoint());
            // 判断鼠标点击是否为快捷键 Tip 的 Inlay，否则清除所有 NES 元素
            if (inlay == null || !(inlay.getRenderer() instanceof ShortcutRender render)) {
                // Any click that misses a shortcut hint removes all NES inlays; the suggestion
                // list and currentIndex are left as they are.
                dispose(editor);
                return;
            }
            // 获取当前的 NextEditData
            TabInfos tabInfos = tabInfosMap.get(render.getNextEditData().getStartLine());
            // There is no entry when the map was cleared or replaced after this hint was drawn;
            // the click then passes on unconsumed.
            if (tabInfos != null) {
                handleTabAction(tabInfos);
                // 消费（consume）当前鼠标事件，阻止事件继续传递
                event.getMouseEvent().consume();
            }
        }

        private Inlay<?> findInlayAtPoint(Point point) {
            // The point is moved by the stored offset before the hit test, so clicks line up with
            // where the renderer drew the hint.
            point.setLocation(point.x - curX, point.y - curY);
            return editor.getInlayModel().getElementAt(point);
        }
    }
}
