package com.huawei.codemate.codecore.preprocessing.localcodesearch.handler;

import com.huawei.codemate.codecore.preprocessing.localcodesearch.Chunk;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.List;

/**
 * Local code search for Java files: the code of the project most like the lines above the caret (from the
 * workspace index), followed by the block that comes after it there.
 */
public class JavaLocalCodeSearchHandler implements SearchHandler {
    /**
     * Only the best hit is used.
     */
    private static final int RESULT_NUM = 1;

    /**
     * The most similar code of the project's other files for the lines above the caret.
     *
     * @param project project
     * @param editor editor
     * @param offset caret offset
     * @return the similar code and the block after it, empty when there is no index or no hit
     */
    @Override
    public String doSearch(Project project, Editor editor, int offset) {
        LocalCodeSearchServiceV2 service = LocalCodeSearchServiceV2.getInstance(project);
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        // The file's path is needed for the search, so an unsaved file yields no result.
        if (service == null || psiFile == null || psiFile.getVirtualFile() == null) {
            return "";
        }
        String query = service.createQuery(psiFile, offset);
        // The query is built from the text before the offset, and the file's own path is passed
        // along with it.
        List<Pair<Chunk, Double>> result = service.searchByQuery(query, RESULT_NUM,
            psiFile.getVirtualFile().getPath());
        if (result.isEmpty()) {
            return "";
        }
        Chunk chunk = result.get(0).getFirst();
        // The code of the hit and the block after it, joined by a newline.
        return chunk.getKeyCode() + "\n" + chunk.getNextBlock();
    }
}
