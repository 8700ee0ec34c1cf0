/*
 * Hosts the inline chat web page in an embedded browser placed inside an editor's content
 * component, and draws the difference between the service's initial text and the current selection
 * text directly in that editor. addToEditor attaches the component and registers this panel as a
 * document listener once per document. documentChanged then recomputes diffs on every edit, clears
 * old decorations, and adds line highlights, inlays and accept/decline buttons. Button clicks
 * record the diff in the service's accepted or declined lists, which later recomputations filter
 * out, and a decline edits the document, which re-enters documentChanged. removeFromEditor clears
 * the editor field so later events are ignored.
 */
package com.huawei.snap.chat.inline;

import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.RegistryUtils;
import com.huawei.codeelf.common.util.ShortcutsUtil;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.inline.diff.inlays.ChunkButtonPresentation;
import com.huawei.snap.chat.inline.diff.inlays.ChunkTextPresentation;
import com.huawei.snap.chat.inline.diff.inlays.DiffPresentationFactory;
import com.huawei.snap.chat.inline.diff.inlays.InlayUtil;
import com.huawei.snap.chat.inline.diff.inlays.PresentationRenderer;
import com.huawei.snap.chat.inline.diff.inlays.PresentationsFactory;
import com.huawei.snap.chat.inline.diff.inlays.SpacerPresentation;
import com.huawei.snap.chat.jcefseries.browser.handler.DevToolsKeyboardHandler;
import com.huawei.snap.chat.jcefseries.browser.local.LocalRequestHandler;
import com.huawei.snap.chat.jcefseries.browser.local.URLConstants;
import com.huawei.snap.chat.util.ActionUtil;
import com.huawei.snap.chat.util.Threads;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.MouseButton;
import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class InlineChatHTMLPanel extends BaseJcefHtmlPanel implements DocumentListener {
    /**
     * 最小的缩进距离,避免溢出的问题
     */
    public static final int MIN_SPACER = 1;

    private Editor editor;

    // The core's Document takes no listener removal, so each document is listened to once and
    // events count only while the panel is on that document's editor.
    private final Set<Document> listenedDocuments = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Passes the inline home page URL both to the base panel and to the local request handler,
     * then registers the load handler, the router named "inlineServiceHandler", the bundled web
     * resources and the developer-tools keyboard handler against the same browser.
     */
    public InlineChatHTMLPanel(@NotNull Project project) {
        super(project, URLConstants.INLINE_HOME_PAGE, RegistryUtils.isEditorOsrEnabled());
        addLoadHandler(new InlineCefLoadHandlerAdapter(project));
        addRouting("inlineServiceHandler", new InlineRouterHandlerAdapter(project));
        // 加载前端项目JS和CSS
        handleResourcesFromDirectory("webview", "snap");
        // 配置开发者模式
        addKeyboardHandler(new DevToolsKeyboardHandler(getJBCefBrowser(getCefBrowser()), true));
        // 配置请求路由的处理器
        addRequestHandler(new LocalRequestHandler(URLConstants.INLINE_HOME_PAGE, project));
    }

    /**
     * Sends the pagination state to the page as a single message; Map.of needs all three values
     * non-null, which the boxed primitives always are.
     */
    public void updatePagination(boolean show, int total, int cur) {
        postMessage("showPagination", Map.of("show", show, "total", total, "current", cur));
    }

    /**
     * 设置深色浅色样式
     *
     * @param isDark 是否是暗黑模式
     */
    public void setDark(boolean isDark) {
        // 配置更新颜色
        String hex = ColorUtil.toHex(EditorColorsManager.getInstance().getSchemeForCurrentUITheme().getDefaultBackground()).toUpperCase(Locale.ROOT);
        // The background hex comes from the scheme of the current UI theme, not from isDark, and
        // is uppercased before being written into the page's CSS variable; isDark only chooses the
        // body class set next.
        executeJavaScript(String.format("document.body.style.setProperty(\"--vscode-webview-background\", \"#%s\")", hex));
        executeJavaScript(String.format("document.body.className = \"%s\"", InlineChatHtml.getTheme(isDark)));
    }

    /**
     * Tells the page that generation is done; the message carries no payload.
     */
    public void showResults() {
        postMessage("generateFinish");
    }

    /**
     * Attaches the panel to the editor at most once: the content component's children are compared
     * with equals, and only when the panel is absent is it added and, if the document is new to
     * the weak set, this listener registered. Focus is requested and the editor field replaced on
     * every call, so documentChanged follows the most recently attached editor.
     */
    public void addToEditor(Editor editor) {
        JComponent component = getComponent();

        Component[] components = editor.getContentComponent().getComponents();
        List<Component> panels = Arrays.stream(components).filter(t -> t.equals(component))
                .collect(Collectors.toList());
        if (panels.isEmpty()) {
            editor.getContentComponent().add(component);
            // Set.add returns false for a document already seen, so re-attaching to the same
            // document, even from another editor, never registers a second listener that would
            // process each change twice.
            if (listenedDocuments.add(editor.getDocument())) {
                editor.getDocument().addDocumentListener(this);
            }
        }
        component.requestFocusInWindow();
        this.editor = editor;
    }

    /**
     * Only detaches the component; the document listener stays registered, and nulling the editor
     * is what makes documentChanged do nothing and the spacer width callbacks fall back to the
     * minimum width.
     */
    public void removeFromEditor(Editor editor) {
        JComponent component = getComponent();
        editor.getContentComponent().remove(component);
        this.editor = null;
    }

    /**
     * Moves the chat renderer's stored offset to the start of the current inline selection; when
     * the editor holds no inlay with that renderer class the call does nothing.
     */
    public void updatePosition() {
        TextRange textRange = InlineChatHtml.getInlineSelection(editor);
        InlineChatHTMLPanelRenderer renderer = (InlineChatHTMLPanelRenderer) InlayUtil.findInlayRenderer(editor,
                InlineChatHTMLPanelRenderer.class);
        if (renderer == null) {
            return;
        }
        renderer.setOffset(textRange.getStartOffset());
    }

    public void updateBackgroundColor() {
        // 从IDEA插件获取当前的背景颜色
        java.awt.Color backgroundColor = EditorColorsManager.getInstance().getGlobalScheme().getDefaultBackground();

        // 修改前端WebView的背景颜色
        String jsCode = "document.documentElement.style.setProperty('--devui-form-control-bg', '#%s')";
        // Uses the global scheme's background, which can differ from the UI-theme scheme used by
        // setDark, and writes it into a separate CSS variable for form controls without
        // uppercasing.
        executeJavaScript(String.format(jsCode, ColorUtil.toHex(backgroundColor)));
    }

    /**
     * 文档变换
     *
     * @param event the change
     */
    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        // Events from documents this panel is not currently attached to are ignored, because the
        // listener stays registered after the panel leaves an editor.
        if (editor == null || event.getDocument() != editor.getDocument()) {
            return;
        }
        TextDetail selectedInlineTextDetail = InlineChatHtml.getSelectedInlineTextDetail(editor);
        InlineChatService inlineService = InlineChatService.getInstance(this.getProject());
        // Diffs are drawn only while an inline selection exists or the service is replacing text;
        // in any other state the edit closes inline chat through the else branch.
        if (selectedInlineTextDetail != null || inlineService.isReplacing()) {
            // Until the service has text to insert there is nothing to compare, so the edit is
            // ignored without closing the chat.
            if (inlineService.getLastTextToInsert() == null) {
                return;
            }

            PsiDocumentManager documentManager = PsiDocumentManager.getInstance(getProject());
            // The range is derived from the selection and this event, and the text inside it is
            // what gets compared with the initial text.
            @NotNull TextRange range = InlineChatHtml.getInlineSelection(editor, event);
            String result = editor.getDocument().getText()
                    .substring(range.getStartOffset(), range.getEndOffset());
            // Diff line numbers are relative to the selection, so the selection's first document
            // line is kept as the base for mapping them back.
            int startLine = editor.getDocument().getLineNumber(range.getStartOffset());
            // When the selection again equals the initial text nothing is redrawn, so existing
            // decorations stay as they are.
            if (!inlineService.getInitialText().getCompleteText().equals(result)) {
                List<DiffInfo> diffs = DiffInfo.getDiff(inlineService.getInitialText().getCompleteText(), result);
                // A null diff result leaves the previously drawn diffs untouched.
                if (diffs == null) {
                    return;
                }

                // 清除已显示的diff
                InlineChatHtml.removeDiff(editor);

                // 不要显示用户最近已接受或拒绝的任何diff
                List<DiffInfo> lastDeclinedDiffs = inlineService.getLastDeclinedDiffs();
                // Filtering relies on DiffInfo equality; a diff the user accepted or declined is
                // recomputed on later edits and would otherwise be drawn again.
                diffs = diffs.stream().filter(t -> !lastDeclinedDiffs.contains(t)).collect(Collectors.toList());
                List<DiffInfo> lastAcceptedDiffs = inlineService.getLastAcceptedDiffs();
                diffs = diffs.stream().filter(t -> !lastAcceptedDiffs.contains(t)).collect(Collectors.toList());
                // Current diffs are always replaced, but initial diffs are only captured while the
                // initial-diff flag is set; every button click clears that flag, so the initial
                // set freezes after the first accept or decline.
                inlineService.setCurrentDiffs(diffs);
                if (inlineService.isInitialDiff()) {
                    inlineService.setInitialDiffs(diffs);
                }
                // Each diff is decorated independently; the return statements inside this lambda
                // skip only the current diff.
                diffs.forEach(diffInfo -> {
                    TextAttributes attributes = editor.getColorsScheme().
                            getAttributes(diffInfo.colorKey());

                    // 加上选中文本的起始行
                    int line = diffInfo.getLineFragment().getStartLine2() + startLine;
                    int endLine = diffInfo.getLineFragment().getEndLine2() + startLine;
                    // lineStart and lineEnd belong to the fragment's first line; the buttons use
                    // them as the offset for inlay removal and as the start of the text they
                    // replace.
                    int lineStart = editor.getDocument().getLineStartOffset(line);
                    int lineEnd = editor.getDocument().getLineEndOffset(line);
                    PresentationFactory factory = PresentationsFactory.withEditor(editor);
                    // Without a presentation factory this diff is skipped, with no highlight or
                    // inlay at all.
                    if (factory == null) {
                        return;
                    }
                    DiffPresentationFactory defaultFactory = new DiffPresentationFactory();
                    ChunkTextPresentation chunkText = new ChunkTextPresentation(
                            diffInfo,
                            editor, editor.getColorsScheme().getFont(EditorFontType.PLAIN),
                            attributes.getForegroundColor(), null);
                    Color highlightColor = attributes.getBackgroundColor();
                    // Button labels are the formatted shortcuts of the accept and decline actions
                    // with all spaces stripped.
                    ChunkButtonPresentation acceptButton = new ChunkButtonPresentation(
                            ShortcutsUtil.getShortCutFormatted("code.chat.inline.changeAccept").replaceAll(" ", ""),
                            editor, JBColor.GREEN);
                    ChunkButtonPresentation declineButton = new ChunkButtonPresentation(
                            ShortcutsUtil.getShortCutFormatted("code.chat.inline.changeDecline").replaceAll(" ", ""),
                            editor, JBColor.RED);
                    switch (diffInfo.getChangeType()) {
                        case UPDATED:
                        case ADDED:
                            // f is true only for the fragment's first line, so the button bar is
                            // added once per diff while every line in the fragment is highlighted.
                            boolean f = true;
                            // 高亮该diff
                            ArrayList<RangeHighlighter> highlighters = new ArrayList<>();
                            while (line < endLine) {
                                // Each highlighter is kept in the list so this diff's buttons can
                                // remove exactly its own highlights and no others.
                                RangeHighlighter rangeHighlighter = editor.getMarkupModel().addLineHighlighter(
                                        line,
                                        99999, attributes);
                                highlighters.add(rangeHighlighter);
                                SpacerPresentation spacerPresentation = defaultFactory.spacer(MIN_SPACER);
                                // A temporary minimal spacer is placed at the line end only to
                                // read its x position and is disposed at once; x stays 0 when the
                                // inlay or its bounds are unavailable.
                                Inlay<PresentationRenderer> inlay = editor.getInlayModel().addInlineElement(
                                        editor.getDocument().getLineEndOffset(line),
                                        new InlayProperties(), new PresentationRenderer(spacerPresentation));
                                int x = 0;
                                if (inlay != null && inlay.getBounds() != null) {
                                    x = inlay.getBounds().x;
                                    inlay.dispose();
                                }
                                int finalX = x;
                                // The spacer width is recomputed on each layout to push the
                                // buttons toward the right edge: parent width minus the line-end
                                // x, minus 30, minus two button widths, never below MIN_SPACER.
                                // Example: width 900, x 400, button width 50 gives 900 - 400 - 30
                                // - 100 = 370. It is MIN_SPACER while the editor field is null.
                                SpacerPresentation spacer = defaultFactory.spacer(() -> {
                                    int width = editor != null
                                            ? (editor.getContentComponent().getParent().getWidth()
                                            - finalX - 30 - acceptButton.getWidth() * 2)
                                            : MIN_SPACER;
                                    width = Math.max(width, MIN_SPACER);
                                    return width;
                                });
                                if (f) {
                                    InlayPresentation presentation = factory.seq(spacer, defaultFactory.spacer(),
                                            factory.onClick(acceptButton, MouseButton.Left, (e, p) -> {
                                                inlineService.setInitialDiff(false);
                                                inlineService.getLastAcceptedDiffs().add(diffInfo);
                                                inlineService.getCurrentDiffs().remove(diffInfo);
                                                // 清除所有本次diff
                                                InlayUtil.removeInlays(editor, PresentationRenderer.class, lineEnd);
                                                // 移除所有高亮显示
                                                highlighters.forEach(t -> editor.getMarkupModel().removeHighlighter(t));
                                                this.updatePosition();
                                                return null;
                                            }), defaultFactory.spacer(),
                                            factory.onClick(declineButton, MouseButton.Left, (e, p) -> {
                                                inlineService.setInitialDiff(false);
                                                inlineService.getLastDeclinedDiffs().add(diffInfo);
                                                InlayUtil.removeInlays(editor, PresentationRenderer.class, lineEnd);
                                                highlighters.forEach(t -> editor.getMarkupModel().removeHighlighter(t));
                                                Threads.writeCommand(getProject(), () -> {
                                                    // Replaces as many characters from the line start as
                                                    // the diff's line text holds with the left text,
                                                    // inside a write command followed by a commit; the
                                                    // edit fires documentChanged again, where the
                                                    // declined list keeps this diff hidden.
                                                    editor.getDocument().replaceString(lineStart,
                                                            lineStart + diffInfo.getLine().length(), diffInfo.getLeft());
                                                    documentManager.commitDocument(editor.getDocument());
                                                });
                                                this.updatePosition();
                                                return null;
                                            }), defaultFactory.spacer());
                                    f = false;
                                    InlayPresentation pres = presentation;
                                    PresentationRenderer renderer = new PresentationRenderer(pres);
                                    // The button bar is an inline element at the end of the
                                    // fragment's first line, the same offset the buttons later
                                    // pass to removeInlays.
                                    editor.getInlayModel().addInlineElement(lineEnd, new InlayProperties(), renderer);
                                }
                                line += 1;
                            }
                            break;
                        case DELETED:
                            // Removed lines have no text left in the document, so they are shown
                            // as a block inlay above the line start holding the deleted text, then
                            // accept and decline buttons, all over the diff's background color.
                            InlayPresentation presentation = factory.seq(chunkText,
                                    defaultFactory.spacer(),
                                    factory.onClick(acceptButton, MouseButton.Left,
                                            (e, p) -> {
                                                inlineService.setInitialDiff(false);
                                                inlineService.getLastAcceptedDiffs().add(diffInfo);
                                                inlineService.getCurrentDiffs().remove(diffInfo);

                                                // Accepting a deletion changes no text; it only
                                                // removes the inlays at the line start.
                                                InlayUtil.removeInlays(editor, PresentationRenderer.class, lineStart);
                                                this.updatePosition();
                                                return null;
                                            }), defaultFactory.spacer(),
                                    factory.onClick(declineButton, MouseButton.Left, (e, p) -> {
                                        inlineService.setInitialDiff(false);
                                        inlineService.getLastDeclinedDiffs().add(diffInfo);
                                        // Declining reinserts the deleted line text at the line
                                        // start; inlay removal runs inside the same write command,
                                        // before the insert.
                                        Threads.writeCommand(getProject(), () -> {
                                            InlayUtil.removeInlays(editor, PresentationRenderer.class, lineStart);
                                            editor.getDocument().replaceString(lineStart, lineStart, diffInfo.getLine());
                                            documentManager.commitDocument(editor.getDocument());
                                        });
                                        this.updatePosition();
                                        return null;
                                    }), defaultFactory.spacer());
                            presentation = defaultFactory.withBackground(presentation, highlightColor);
                            InlayPresentation pres = presentation;
                            editor.getInlayModel().addBlockElement(lineStart,
                                    new InlayProperties().showAbove(true),
                                    new PresentationRenderer(pres));
                            break;
                        default:
                            break;
                    }
                });
            }
        } else {
            // Reached when an edit happens with no inline selection and no replacement under way.
            ActionUtil.executeInlineChatAction("code.chat.inline.close");
        }
    }

    /**
     * Null before addToEditor and after removeFromEditor.
     */
    public Editor getEditor() {
        return editor;
    }
}
