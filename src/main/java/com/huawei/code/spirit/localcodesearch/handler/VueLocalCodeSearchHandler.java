package com.huawei.code.spirit.localcodesearch.handler;

import com.huawei.codemate.codecore.preprocessing.localcodesearch.Chunk;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.handler.SearchHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.List;

/**
 * Local code search for Vue files: the code of the project's other Vue files most like the lines above the caret
 * (from the workspace index), followed by the block that comes after it there.
 */
public class VueLocalCodeSearchHandler implements SearchHandler {
    /**
     * Number of hits asked of the index for each query. The suffix filter then picks among them,
     * so it can happen that none match.
     */
    private static final int RESULT_NUM = 5;

    private final String suffix;

    public VueLocalCodeSearchHandler() {
        this(".vue");
    }

    /** For the languages that search the same way: only chunks of files with this suffix are taken. */
    protected VueLocalCodeSearchHandler(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String doSearch(Project project, Editor editor, int searchNum) {
        // Without a service, a PSI file or a virtual file there is nothing to search from. An
        // empty string means no context.
        LocalCodeSearchServiceV2 service = LocalCodeSearchServiceV2.getInstance(project);
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (service == null || psiFile == null || psiFile.getVirtualFile() == null) {
            return "";
        }
        String query = service.createQuery(psiFile, searchNum);
        List<Pair<Chunk, Double>> result = service.searchByQuery(query, RESULT_NUM,
            psiFile.getVirtualFile().getPath());
        // Takes the first chunk, in the order returned, whose file has the suffix. The result is
        // its key code, a newline, then the block after it. It is empty when none of the
        // RESULT_NUM hits has the suffix.
        return result.stream()
            .map(pair -> pair.first)
            .filter(chunk -> chunk.getFileName().endsWith(suffix))
            .findFirst()
            .map(chunk -> chunk.getKeyCode() + "\n" + chunk.getNextBlock())
            .orElse("");
    }
}
