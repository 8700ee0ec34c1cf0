/*
 * Reuses the parent JavaXlExtractor's project context collection unchanged while answering any
 * definition-context request with the fixed text [], regardless of file, line range or flags.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaEntireLineXlExtractor extends JavaXlExtractor implements XlExtractor {
    public JavaEntireLineXlExtractor() {
    }

    @Override
    public List<Pair<Context, List<String>>> getContextInProject(Project project, @NotNull PsiFile currentFile, int offset, TaskCharacteristics characteristics, List<String> contextTypeList, XlContextFileCache cache) {
        // Passes every argument straight to JavaXlExtractor, so the result matches the parent
        // exactly.
        return super.getContextInProject(project, currentFile, offset, characteristics, contextTypeList, cache);
    }

    @Override
    public String getDefinitionContext(Project project, @NotNull PsiFile currentFile, int startLine, int endLine, boolean includeComment, boolean includeBody, boolean includeOtherFiles, boolean includeLibrary) {
        // No PSI lookup happens; the returned text is the same for all inputs.
        return "[]";
    }

}
