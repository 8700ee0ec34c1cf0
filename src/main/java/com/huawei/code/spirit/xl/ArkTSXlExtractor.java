package com.huawei.code.spirit.xl;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Cross-file context for ArkTS (and TypeScript and JavaScript in IDEs with ArkTS support), loaded by name through
 * the reflection service: the modules the file imports, as signatures.
 */
public class ArkTSXlExtractor implements XlExtractor {
    /**
     * Whether a language key is ArkTS.
     *
     * @param languageKey language key ("arkts") or file extension ("ets")
     * @return true for ArkTS
     */
    public static boolean isArkTSFile(String languageKey) {
        // The match ignores case, so "ArkTS" and "ETS" count too.
        return "arkts".equalsIgnoreCase(languageKey) || "ets".equalsIgnoreCase(languageKey);
    }

    @Override
    public List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile psiFile,
        int offset, TaskCharacteristics characteristics, List<String> types, XlContextFileCache cache) {
        // Only the file's relative imports are used. The characteristics and types are not passed
        // on.
        return new JsTsXLExtractor().getContextInProject(project, psiFile, offset, cache);
    }

    /**
     * The declarations of the file that start within the range, as signatures.
     */
    @Override
    public String getDefinitionContext(Project project, @NotNull PsiFile psiFile, int startOffset, int endOffset,
        boolean isSpecial, boolean isOnlySelectFunction, boolean reserved, boolean isOnlySelectPublicFunction) {
        String text = psiFile.getText();
        // Both ends are clamped and the end is kept at least at the start. A reversed or
        // out-of-range span then gives an empty text instead of an exception.
        int start = Math.max(0, Math.min(startOffset, text.length()));
        int end = Math.max(start, Math.min(endOffset, text.length()));
        return JsTsXLExtractor.exportedSignatures(text.substring(start, end));
    }

    /**
     * The rest of the block after the caret, and the text before the caret in it.
     */
    @Override
    public Pair<String, String> getBelowTextForFunctionCompletion(@NotNull PsiFile psiFile, int offset) {
        String text = psiFile.getText();
        int caret = Math.max(0, Math.min(offset, text.length()));
        int[] block = JsTsXLExtractor.enclosingTopLevelBlock(text, caret);
        // When the caret is in no block, both texts are empty, not the file around the caret.
        if (block == null) {
            return Pair.create("", "");
        }
        // First is the text from the caret to just past the block's closing brace. Second is the
        // text from the block's opening brace to the caret.
        return Pair.create(text.substring(caret, block[1]), text.substring(block[0], caret));
    }
}
