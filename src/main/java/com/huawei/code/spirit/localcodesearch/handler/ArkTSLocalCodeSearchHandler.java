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
 * Local code search for ArkTS files, loaded by name through the reflection service: the code of the project's
 * other ArkTS files most like the lines above the caret (from the workspace index), followed by the block after it.
 */
public class ArkTSLocalCodeSearchHandler implements SearchHandler {
    private static final int RESULT_NUM = 5;

    @Override
    public String doSearch(Project project, Editor editor, int searchNum) {
        LocalCodeSearchServiceV2 service = LocalCodeSearchServiceV2.getInstance(project);
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (service == null || psiFile == null || psiFile.getVirtualFile() == null) {
            return "";
        }
        String query = service.createQuery(psiFile, searchNum);
        List<Pair<Chunk, Double>> result = service.searchByQuery(query, RESULT_NUM,
            psiFile.getVirtualFile().getPath());
        return result.stream()
            .map(pair -> pair.first)
            .filter(chunk -> chunk.getFileName().endsWith(".ets"))
            .findFirst()
            .map(chunk -> chunk.getKeyCode() + "\n" + chunk.getNextBlock())
            .orElse("");
    }
}
