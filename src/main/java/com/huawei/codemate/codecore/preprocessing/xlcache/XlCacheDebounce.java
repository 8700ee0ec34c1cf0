/*
 * Merges document edits into offset ranges and, after a quiet period, hands each range to
 * XlContextCacheService for scanning on a pooled background thread. Inserted text in one document
 * is tracked as a single pending range under a lock. An insert that overlaps or touches that range
 * widens it and restarts the one-second timer, while an insert that lies apart from it, or a
 * switch to another document, flushes the pending range at once. A separate whole-file path scans
 * the selected editor's file after five seconds. Each scheduling call cancels every earlier Alarm
 * request, so the range timer and the whole-file timer replace each other.
 */
package com.huawei.codemate.codecore.preprocessing.xlcache;

import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Alarm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XlCacheDebounce implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(XlCacheDebounce.class);
    /**
     * Runs requests on a pooled thread and has this object as its parent disposable.
     */
    private Alarm pooledAlarm;
    /**
     * Files whose VirtualFile length exceeds this are skipped by resolveFile before any PSI is
     * loaded.
     */
    private static final int MAX_FILE_LENGTH = 100000;

    /**
     * -1 means no range is pending; otherwise start and end are document offsets of the merged
     * inserted text. They are read and written only while holding lock.
     */
    private int debounceStart = -1;
    private int debounceEnd = -1;
    /**
     * The document the pending range belongs to; it is kept after a flush, so doResolve always
     * reads ranges against the last document that received an insert.
     */
    private Document debounceDocument = null;
    private static final int debounceTime = 1000;
    private final Object lock = new Object();
    private Project project;

    public XlCacheDebounce(Project project) {
        this.project = project;
        pooledAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
        // Ties disposal to the project, so closing the project cancels any queued request.
        Disposer.register(project, this);
    }

    @Override
    public void dispose() {
        pooledAlarm.cancelAllRequests();
    }

    private void debounce(int delayMs, Runnable task) {
        // Cancelling first leaves at most one queued request, so only the last call within the
        // delay actually runs.
        pooledAlarm.cancelAllRequests();
        pooledAlarm.addRequest(task, delayMs);
    }

    public void cancel() {
        pooledAlarm.cancelAllRequests();
    }

    /**
     * 收到文件变更通知时，添加缓存任务
     *
     */
    public void processDocumentChanged(DocumentEvent event) {
        // end is the offset just after the new text; for example, typing "ab" at offset 10 gives
        // start 10 and end 12.
        int length = event.getNewLength();
        int start = event.getOffset();
        int end = event.getOffset() + length;
        Document document = event.getDocument();
        synchronized (lock) {
            // doResolve still sees the old debounceDocument here, because that field is replaced
            // only further down, so the previous document's pending range is flushed against the
            // right file.
            if (document != null && document != this.debounceDocument) {
                doResolve(debounceStart, debounceEnd);
                this.debounceStart = -1;
                this.debounceEnd = -1;
            }
            // 防抖
            if (length > 0) {
                // Only events that insert text (new length above zero) create or extend the
                // pending range.
                this.debounceDocument = event.getDocument();
                if (debounceStart == -1) {
                    this.debounceStart = start;
                    this.debounceEnd = end;
                    // The first insert opens a new range and starts the quiet-period timer.
                    resolveLater(debounceStart, debounceEnd, debounceTime);
                } else {
                    // 新范围与待处理范围重叠或相邻时合并
                    if (debounceEnd >= start && debounceStart <= end) {
                        // Example: pending 10..12 and an insert of 3 characters at 12 (range
                        // 12..15); 12 >= 12 and 10 <= 15, so the range merges to 10..15 and the
                        // timer restarts.
                        this.debounceStart = Math.min(start, debounceStart);
                        this.debounceEnd = Math.max(end, debounceEnd);
                        resolveLater(debounceStart, debounceEnd, debounceTime);
                    } else {
                        // A disjoint insert flushes the old range right away on the calling
                        // thread, while the lock is held, and then starts a fresh range. Example:
                        // pending 10..12 and an insert at 40..41 resolve 10..12 immediately.
                        doResolve(debounceStart, debounceEnd);
                        this.debounceStart = start;
                        this.debounceEnd = end;
                        resolveLater(debounceStart, debounceEnd, debounceTime);
                    }
                }
            } else {
                // A pure deletion gives start == end and is resolved at once if it falls outside
                // the pending range. With nothing pending (-1, -1), any deletion such as at offset
                // 5 satisfies end > -1 and calls doResolve(5, 5).
                if (start < this.debounceStart || end > this.debounceEnd) {
                    doResolve(start, end);
                }
            }
        }

    }

    public void processHoleDocument() {
        // Goes through debounce, so it replaces any queued range request, and a later range
        // request replaces it in turn.
        debounce(5 * 1000, this::resolveFile);
    }

    private void resolveLater(int start, int end, int time) {
        // The lambda captures the range values at scheduling time; because every change
        // reschedules, these match the fields when the timer fires.
        debounce(time, () -> resolveWithSynchronized(start, end));
    }

    private void resolveWithSynchronized(int start, int end) {
        synchronized (lock) {
            // Skips the work if the range was already flushed by a disjoint insert or a document
            // switch before the timer fired.
            if (debounceStart != -1) {
                doResolve(start, end);
                this.debounceStart = -1;
                this.debounceEnd = -1;
            }
        }

    }

    private void resolveFile() {
        // Uses the currently selected editor, which need not be the document that was edited.
        FileEditor editor  = FileEditorManager.getInstance(project).getSelectedEditor();
        if (editor == null) {
            return;
        }
        VirtualFile virtualFile = editor.getFile();
        if (virtualFile == null) {
            return;
        }
        if (virtualFile.getLength() > MAX_FILE_LENGTH) {
            System.out.println("[XlCache] file is too large, stop resolve");
            return;
        }
        // The PSI lookup needs read access because this runs on the pooled thread.
        PsiFile file = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
        if (file == null) {
            return;
        }
        log.debug("[XlCache] start to resolve file: " + virtualFile.getName());
        // Scans the whole file from offset 0 to its length; the cast to int cannot overflow
        // because the length is capped above.
        XlContextCacheService.getInstance(project).resolveRangeElement(file, file, 0, (int) virtualFile.getLength());
    }

    private void doResolve(int start, int end) {
        // Does nothing when the service switch is off, when no insert has been seen yet, or when
        // no range is pending (start is -1).
        if (!XlCacheSwitch.getServiceStatus() || debounceDocument == null || start == -1) {
            return;
        }
        // The file comes from debounceDocument, not from a parameter, so start and end are offsets
        // in that document.
        PsiFile file = ReadAction.compute(() -> PsiDocumentManager.getInstance(this.project).getPsiFile(debounceDocument));
        if (file == null) {
            return;
        }
        XlContextCacheService.getInstance(this.project).resolveRangeElement(file, file, start, end);
    }
}
