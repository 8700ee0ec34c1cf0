package com.huawei.codeelf.common.context;

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Processors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Problems of current project entity in common module tool class
 */
public class ProblemsContextUtil {

    /**
     * Get doc highlights info list in current project. minSeverity as lower limit.
     *
     * @param doc         the doc
     * @param minSeverity the min severity
     * @param project     the project
     * @return the problems
     */
    public static List<HighlightInfo> getHighlights(@org.jetbrains.annotations.NotNull Document doc, @Nullable HighlightSeverity minSeverity, @org.jetbrains.annotations.NotNull Project project) {
        List<HighlightInfo> infos = new ArrayList<>();
        // Scans the whole document, from offset 0 to its text length; highlights below minSeverity
        // are skipped, and the processor can be cancelled part way.
        DaemonCodeAnalyzerEx.processHighlights(doc, project, minSeverity, 0, doc.getTextLength(), Processors.cancelableCollectProcessor(infos));
        return infos;
    }

    /**
     * Get problems with weak warning as the min severity.
     *
     * @param project the project
     * @param doc     the doc
     * @return the highlight info list
     */
    public static List<HighlightInfo> getProblems(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull Document doc) {
        return getProblems(project, doc, HighlightSeverity.WEAK_WARNING);
    }

    /**
     * Get problems info list of specific document in current project, minLevel as lower limit.
     *
     * @param project  the project
     * @param doc      the doc
     * @param minLevel the min level
     * @return the highlight info list
     */
    public static List<HighlightInfo> getProblems(@org.jetbrains.annotations.NotNull Project project, @org.jetbrains.annotations.NotNull Document doc, @Nullable HighlightSeverity minLevel) {
        // The writability check and the highlight scan both run inside one read action. A
        // read-only document yields an empty list, not its highlights.
        return ReadAction.compute(() -> {
            if (!doc.isWritable()) {
                // The document is read-only.
                return Collections.emptyList();
            }
            return getHighlights(doc, minLevel, project);
        });
    }


    //-------------------------------------------Get all opened tab files--------------------------------------------//

    /**
     * Gets all opened files diagnostics.
     *
     * @param project the project
     * @return the all opened files diagnostics
     */
    public static Map<String, List<HighlightInfo>> getAllOpenedFilesDiagnostics(@org.jetbrains.annotations.NotNull Project project) {
        Map<String, List<HighlightInfo>> result = new HashMap<>();
        FileEditor[] allEditors = FileEditorManager.getInstance(project).getAllEditors();
        // Only the first 20 editors are examined, e.g. 35 open editors give at most 20 entries, so
        // the cost stays bounded.
        int maxEditors = Math.min(20, allEditors.length);
        for (int i = 0; i < maxEditors; i++) {
            FileEditor editor = allEditors[i];

            // Read thread acquisition of psi file.
            PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(editor.getFile()));
            if (psiFile != null) {
                // The event thread opens the Tab page
                ApplicationManager.getApplication().invokeLater(
                        () -> {
                            FileEditorManager.getInstance(project).openFile(psiFile.getVirtualFile(), false);
                            //Synchronous open files
                            SaveAndSyncHandler.getInstance().refreshOpenFiles();
                            //All files
                            RefreshQueue.getInstance().refresh(true, true, null, ManagingFS.getInstance().getLocalRoots());
                        }
                );
                // Entries are keyed by file path, so two editors on the same file leave only the
                // last list.
                result.put(psiFile.getVirtualFile().getPath(), collectFileDiagnostics(project, psiFile));
            }
        }
        return result;
    }

    /**
     * Collect file diagnostics list.
     *
     * @param project the project
     * @param psiFile the psi file
     * @return the list
     */
    private static List<HighlightInfo> collectFileDiagnostics(Project project, PsiFile psiFile) {
        // Read thread acquisition document.
        Document document = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getDocument(psiFile));
        // If the document is null, it may be an illegal file.
        if (document == null) {
            // Files without a document give an empty list.
            return Collections.emptyList();
        }
        List<HighlightInfo> infos = new ArrayList<>();
        // The restart only requests a new analysis. The highlights read right after are whatever
        // is already known, at ERROR severity or above.
        ApplicationManager.getApplication().runReadAction(
                () -> {
                    // Restart code analysis.
                    DaemonCodeAnalyzerEx.getInstance(project).restart(psiFile);
                    DaemonCodeAnalyzerEx.processHighlights(
                            document,
                            project,
                            HighlightSeverity.ERROR,
                            0,
                            document.getTextLength(),
                            info -> {
                                // Stop collecting once more than 50 error messages are gathered.
                                if (infos.size() > 50) {
                                    return false;
                                }
                                infos.add(info);
                                return true;
                            }
                    );
                }
        );
        return infos;
    }
}
