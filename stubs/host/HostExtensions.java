/*
 * Part of the host stand-in: the IDE's parts that call the plug-in's extensions from plugin.xml as a user's act
 * triggers them: editor tabs of other kinds (fileEditorProvider), the Alt+Enter menu (intentionAction), a run console showing a stack trace (jvm.exceptionFilter, its
 * inlays and a click on one), the commit dialog (checkinHandlerFactory), and a new text editor (editorFactoryListener;
 * editorFactoryDocumentListener and the PSI document manager on its document).
 */
package host;

import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.filters.ExceptionInfo;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.JvmExceptionOccurrenceFilter;
import com.intellij.execution.impl.InlayProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class HostExtensions {
    /** The plug-in's descriptor, set by the host at start. */
    static Element plugin;

    private HostExtensions() {
    }

    /** The editor of the first fileEditorProvider that accepts the file, or null to show it as text. */
    static FileEditor providedEditor(Project project, VirtualFile file) {
        if (plugin == null) {
            return null;
        }
        try {
            for (Object extension : extensions(plugin, "fileEditorProvider")) {
                FileEditorProvider provider = (FileEditorProvider) extension;
                if (provider.accept(project, file)) {
                    return provider.createEditor(project, file);
                }
            }
        } catch (Exception | LinkageError e) {
            Host.print("error", "file editor provider: " + e);
        }
        return null;
    }

    /** The document listeners of all editors, made once. */
    private static List<Object> documentListeners;

    private static final java.util.Set<Document> LISTENED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** A text editor was opened: the editor factory listeners hear of it, the document listeners hear its document. */
    static void editorCreated(Editor editor) {
        if (plugin == null) {
            return;
        }
        try {
            for (Object extension : extensions(plugin, "editorFactoryListener")) {
                ((EditorFactoryListener) extension).editorCreated(new EditorFactoryEvent(editor));
            }
            if (documentListeners == null) {
                documentListeners = extensions(plugin, "editorFactoryDocumentListener");
            }
            if (LISTENED.add(editor.getDocument())) {
                // the IDE's PSI document manager hears every document's changes, so that a commit reparses them
                if (editor.getDocument().getUserData(HostFileDocumentManager.PSI_HEARS) == null) {
                    editor.getDocument().addDocumentListener(
                        (DocumentListener) com.intellij.psi.PsiDocumentManager.getInstance(editor.getProject()));
                }
                for (Object listener : documentListeners) {
                    editor.getDocument().addDocumentListener((DocumentListener) listener);
                }
            }
        } catch (Exception | LinkageError e) {
            Host.print("error", "editor factory listener: " + e);
        }
    }

    /** The classes registered for an extension: the implementation attribute or the className child. */
    private static List<Object> extensions(Element plugin, String tag) throws Exception {
        List<Object> result = new ArrayList<>();
        NodeList nodes = plugin.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String name = element.getAttribute("implementation");
            if (name.isEmpty()) {
                NodeList classNames = element.getElementsByTagName("className");
                name = classNames.getLength() == 0 ? "" : classNames.item(0).getTextContent().trim();
            }
            var constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            result.add(constructor.newInstance());
        }
        return result;
    }

    /** Alt+Enter at the caret, then the entry with that text (or the first available one when text is empty). */
    static void intention(Element plugin, Project project, Editor editor, VirtualFile file, String text)
        throws Exception {
        PsiFile psiFile = file == null ? null : PsiManager.getInstance(project).findFile(file);
        for (Object extension : extensions(plugin, "intentionAction")) {
            IntentionAction intention = (IntentionAction) extension;
            if (!intention.isAvailable(project, editor, psiFile)) {
                continue;
            }
            Host.print("intention", intention.getText());
            if (text.isEmpty() || text.equals(intention.getText())) {
                intention.invoke(project, editor, psiFile);
                return;
            }
        }
        Host.print("intention", "none available for \"" + text + "\"");
    }

    /**
     * The editor shows run output: each line naming an exception of a project class goes to the exception filters,
     * and the inlays they provide are added after the exception name.
     */
    static void console(Element plugin, Project project, Editor editor) throws Exception {
        Document document = editor.getDocument();
        List<Object> filters = extensions(plugin, "jvm.exceptionFilter");
        for (int line = 0; line < document.getLineCount(); line++) {
            int end = document.getLineEndOffset(line);
            String text = new TextRange(document.getLineStartOffset(line), end).substring(document.getText());
            ExceptionInfo info = ExceptionInfo.parseMessage(text, end);
            if (info == null) {
                continue;
            }
            PsiClass[] classes = JavaPsiFacade.getInstance(project)
                .findClasses(info.getExceptionClassName(), GlobalSearchScope.allScope(project));
            if (classes.length == 0) {
                continue;
            }
            for (Object filter : filters) {
                Filter.ResultItem item = ((JvmExceptionOccurrenceFilter) filter).applyFilter(
                    info.getExceptionClassName(), List.of(classes), info.getClassNameOffset());
                if (item instanceof InlayProvider provider) {
                    editor.getInlayModel().addInlineElement(item.getHighlightEndOffset(), new InlayProperties(),
                        provider.createInlayRenderer(editor));
                }
            }
        }
    }

    /** A left click on the inlay at the offset. */
    static void click(Editor editor, int offset) {
        List<Inlay<?>> inlays = new ArrayList<>(editor.getInlayModel().getInlineElementsInRange(offset, offset));
        inlays.addAll(editor.getInlayModel().getBlockElementsInRange(offset, offset));
        for (Inlay<?> inlay : inlays) {
            if (inlay.getRenderer() instanceof InputHandler handler) {
                handler.mouseClicked(new MouseEvent(editor.getContentComponent(), MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1), new Point(1, 1));
                return;
            }
        }
        Host.print("error", "no inlay to click at " + offset);
    }

    /** The commit dialog on all changed files: the check-in handlers' options (all ticked with tick), then Commit. */
    static void commit(Element plugin, Project project, boolean tick) throws Exception {
        Collection<VirtualFile> files = ChangeListManager.getInstance(project).getAllChanges().stream()
            .map(Change::getVirtualFile)
            .filter(Objects::nonNull)
            .toList();
        CheckinProjectPanel panel = new CheckinProjectPanel() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public Collection<VirtualFile> getVirtualFiles() {
                return files;
            }
        };
        Host.print("commit", files.size() + " changed files");
        for (Object extension : extensions(plugin, "checkinHandlerFactory")) {
            CheckinHandler handler = ((CheckinHandlerFactory) extension).createHandler(panel, new CommitContext());
            RefreshableOnComponent options = handler.getBeforeCheckinConfigurationPanel();
            if (options != null) {
                javax.swing.JComponent component = options.getComponent();
                options.restoreState();
                if (tick) {
                    for (java.awt.Component box : component.getComponents()) {
                        if (box instanceof javax.swing.JCheckBox) {
                            ((javax.swing.JCheckBox) box).setSelected(true);
                        }
                    }
                    options.saveState();
                }
            }
            Host.print("commit", handler.getClass().getSimpleName() + " -> " + handler.beforeCheckin(null,
                (key, value) -> { }));
        }
    }
}
