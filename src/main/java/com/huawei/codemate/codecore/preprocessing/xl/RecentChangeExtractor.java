/*
 * Keeps a short history of the selected editor's text for each project and turns it into
 * completion context. startBackGroundTask schedules doSnapshot, which reads the selected document
 * on the UI thread and appends its text to a deque of at most three snapshots. Switching documents
 * empties that deque. getLastDiff compares the current text with one of the latest two snapshots
 * and renders the change as unified-diff hunks through getDiff and toUnifiedDiff.
 * getLineNumAroundCaret separately splits a file around an offset into numbered windows, and the
 * static enable flag gates all of this for every instance.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.intellij.diff.comparison.ComparisonManager;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentChangeExtractor {
    private static final Logger log = LoggerFactory.getLogger(RecentChangeExtractor.class);
    private final Project project;


    /**
     * Handle of the periodic snapshot task; startBackGroundTask sets it, and stop cancels and
     * clears it.
     */
    private ScheduledFuture<?> future;
    /**
     * Written from the scheduler thread in doSnapshot and read or cleared on the UI thread; the
     * oldest text is first and the newest last.
     */
    private Deque<String> snapshot = new ArrayDeque<>(); // 保留最近几次快照
    /**
     * Only doSnapshot assigns this, so getAndUpdateDocument compares the selected document against
     * the one seen at the last snapshot.
     */
    private Document currentDocument = null;

    private static final int maxSnapShotSize = 3;
    /**
     * Static, so one call to setEnable switches every project's instance; while it is false the
     * public methods return empty results and no task is scheduled.
     */
    private static boolean enable = false;
    private String projectName = "";

    public RecentChangeExtractor(Project project) {
        this.project = project;
        projectName = project.getName();
    }

    public static RecentChangeExtractor getInstance(Project project) {
        return project.getService(RecentChangeExtractor.class);
    }

    //获取编辑器document,切换文档时清空快照
    private Document getAndUpdateDocument() {
        // Returns null for a disposed project or when no text editor is selected. The one-element
        // array lets the lambda run by invokeAndWait hand its result back, and the caller blocks
        // until the UI thread has done the lookup.
        Document[] result = new Document[1];
        if (Objects.isNull(project) || project.isDisposed()) {
            return null;
        }
        ApplicationManager.getApplication().invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                result[0] = null;
                return;
            }
            Document document = editor.getDocument();
            if (document == null) {
                result[0] = null;
                return;
            }
            if (document != currentDocument) {
                snapshot.clear();//切换文档后,及时清理
            }
            result[0] = document;
        }, ModalityState.defaultModalityState());
        return result[0];
    }

    public List<String> getSnapshot() {
        return new ArrayList<>(snapshot);
    }

    /**
     * Returns four strings in this order: up to 200 numbered lines ending at the caret; the rest
     * of the caret line plus up to 200 numbered lines after it; up to 400 numbered lines before
     * the first window; and up to 400 after the second. Lines are written as "n|text" and numbered
     * from 1, and offset must lie within the text or substring throws.
     */
    public List<String> getLineNumAroundCaret(Project project, PsiFile psiFile, int offset) {
        if (!enable) {
            return List.of("", "", "", "");
        }
        String documentText = psiFile.getText();
        String aboveText = documentText.substring(0, offset);
        String belowText = documentText.substring(offset);
        // The -1 limit keeps trailing empty strings, so a caret right after a line break still
        // yields an empty last line and the line numbers stay aligned.
        String[] aboveLines = aboveText.split("\\R", -1);
        String[] belowLines = belowText.split("\\R", -1);
        List<String> editableRegionBeforeFim = new ArrayList<>();
        List<String> editableRegionAfterFim = new ArrayList<>();
        List<String> codeContextBeforeEditableRegion = new ArrayList<>();
        List<String> codeContextAfterEditableRegion = new ArrayList<>();
        //光标前部分代码,包括在长度200行的editable-region和高达400行的codeContext
        for (int i = 0; i < aboveLines.length; i++) {
            if (i < aboveLines.length - 200 && i >= aboveLines.length - 600) {
                codeContextBeforeEditableRegion.add(i + 1 + "|" + aboveLines[i]);
            } else if (i >= aboveLines.length - 200) {
                editableRegionBeforeFim.add(i + 1 + "|" + aboveLines[i]);
            }
        }
        //光标后部分代码,包括在长度200行的editable-region和高达400行的codeContext
        if (belowLines.length>0) {
          // The first piece below the caret is the rest of the caret's own line, so it is added
          // without a number and continues the last numbered line before the caret.
          editableRegionAfterFim.add(belowLines[0]);
        }
        for (int i = 1; i < belowLines.length; i++) {
            if( i<=200 ){
                editableRegionAfterFim.add(i + aboveLines.length + "|" + belowLines[i]);
            } else if( i<=600 ){
                codeContextAfterEditableRegion.add(i + aboveLines.length + "|" + belowLines[i]);
            }
        }
        return List.of(String.join("\n", editableRegionBeforeFim), String.join("\n", editableRegionAfterFim),
                String.join("\n", codeContextBeforeEditableRegion),String.join("\n", codeContextAfterEditableRegion));

    }

    //获取最近一次差异
    public String getLastDiff() {
        // Returns "" when disabled, when no editor is selected, or when neither of the latest two
        // snapshots differs from the current text; the document lookup can also empty the
        // snapshots if the selection changed.
        if (!enable) {
            return "";
        }
        Document document = getAndUpdateDocument();
        if (document == null) {
            return "";
        }
        String currentText = document.getText();
        List<String> list = new ArrayList<>(snapshot);
        String lastText = "";
        // 最多往前查找2个快照,取其中与当前文本不同的最早一个
        for (int i = list.size() - 1; i >= 0 && i >= list.size() - 2; i--) {
            if (currentText.hashCode() != (list.get(i)).hashCode()) {
                lastText = list.get(i);
            }
        }
        if( lastText.equals("")){
            return "";
        }
        return getDiff(lastText, currentText);
    }

    public static String getDiff(String oldText, String newText) {
        ComparisonManager manager = ComparisonManager.getInstance();
        List<LineFragment> diffs = manager.compareLines(oldText, newText,
                ComparisonPolicy.DEFAULT, new EmptyProgressIndicator());
        // Both texts are split on "\n" only, and split drops trailing empty strings, so the lists
        // can be shorter than the fragment ranges; toUnifiedDiff bounds its indexes by the list
        // sizes.
        return toUnifiedDiff(diffs, List.of(oldText.split("\n")), List.of(newText.split("\n")));
    }

    public static String toUnifiedDiff(
            List<LineFragment> fragments,
            List<String> oldLines,
            List<String> newLines) {

        StringBuilder sb = new StringBuilder();
        for (LineFragment fragment : fragments) {
            int oldStart = fragment.getStartLine1() + 1; // 行号从 1 起
            int oldCount = fragment.getEndLine1() - fragment.getStartLine1();
            int newStart = fragment.getStartLine2() + 1;
            int newCount = fragment.getEndLine2() - fragment.getStartLine2();

            sb.append(String.format(Locale.ROOT,
                    "@@ -%d,%d +%d,%d @@\n",
                    oldStart, oldCount, newStart, newCount));

            /* 旧行 -------------------------------------------------------- */
            for (int i = fragment.getStartLine1(); i < fragment.getEndLine1() && i < oldLines.size(); i++) {
                sb.append("-").append(oldLines.get(i)).append("\n");
            }

            /* 新行 -------------------------------------------------------- */
            for (int i = fragment.getStartLine2(); i < fragment.getEndLine2() && i < newLines.size(); i++) {
                sb.append("+").append(newLines.get(i)).append("\n");
            }

            sb.append("\n"); // 段落间空行
        }
        return sb.toString();
    }

    public void startBackGroundTask() {
        if (!enable) {
            return;
        }
        if (Objects.isNull(project) || project.isDisposed()) {
            return;
        }

        // The first snapshot runs after 5 seconds, then 20 seconds after each run ends; each call
        // schedules a new task and replaces the stored handle.
        future = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
                this::doSnapshot,
                5L,
                20L,
                TimeUnit.SECONDS
        );

        // project close bind
        Disposer.register(project, this::stop);
        log.info("[RecentChangeExtractor] Scheduled Task for \"{}\" started!", projectName);
    }

    private void doSnapshot() {
        Document document = getAndUpdateDocument();
        if (document == null) {
            return;
        }
        currentDocument = document;
        // Drops the oldest text before adding, so the deque never grows past maxSnapShotSize (3).
        if (snapshot.size() >= maxSnapShotSize) {
            snapshot.pollFirst();
        }
        snapshot.offerLast(document.getText());
    }

    public void stop() {
        if (future != null) {
            // Passing false lets a snapshot already in progress finish instead of interrupting it.
            future.cancel(false);
            future = null;
        }
        if (snapshot != null && !snapshot.isEmpty()) {
            snapshot.clear();
        }
        log.info("[RecentChangeExtractor] Scheduled Task for project \"{}\" stoped!", projectName);
    }

    public static void setEnable(boolean enable) {
        RecentChangeExtractor.enable = enable;
    }
}
