package com.huawei.utcore.cxx.datacollect;

import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.cxx.OCUTPairCollector;
import com.huawei.utcore.cxx.bean.HarmonyCppContextInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Statistics of class information, function source code, and existing test cases
 */
public class FileInfoRetriever {
    /**
     * Collect source information
     *
     * @param psiFile Source file
     * @param taskParameter Task parameters
     */
    public static void retrieveFileInfo(PsiFile psiFile, HarmonyCppContextInfo taskParameter) {
        // Only the part before the first dot counts, so "a.b.cpp" yields basename "a" and any
        // include whose text contains "a" is kept.
        String fileName = psiFile.getName();
        int dotIndex = fileName.indexOf(".");
        // Files without an extension use their whole name as the basename
        String basename = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
        // Matching is a plain substring test on the whole directive text, so includes of unrelated
        // headers that merely contain the basename are also kept.
        List<String> includes = PsiTreeUtil.findChildrenOfType(psiFile, OCIncludeDirective.class)
            .stream()
            .map(PsiElement::getText)
            .filter(ocIncludeDirectiveText -> ocIncludeDirectiveText.contains(basename))
            .collect(Collectors.toList());
        taskParameter.setSourceFileIncludeInfo(includes);
        VirtualFile virtualFile = psiFile.getVirtualFile();
        // Files held only in memory have no virtual file; the source path is then left unchanged.
        if (virtualFile != null) {
            taskParameter.setSourceMethodFilePath(virtualFile.getPath());
        }
    }

    /**
     * Construct complete function code
     *
     * @param ocFunctionDefinition Function definition object
     * @return Declarator text followed by the full text of the function definition
     */
    public static String buildCompleteMethod(OCFunctionDefinition ocFunctionDefinition) {
        // A null definition or declarator gives an empty string, which the caller joins like any
        // other entry.
        if (ocFunctionDefinition == null || ocFunctionDefinition.getDeclarator() == null) {
            LogUtil.debug("ocFunctionDefinition.getDeclarator is null");
            return "";
        }
        String methodName = ocFunctionDefinition.getDeclarator().getTextWithMacros();
        // The result starts with a space and repeats the declarator, e.g. declarator "f(int x)"
        // and body "int f(int x) {}" give " f(int x) int f(int x) {}".
        methodName = String.format(" %s %s", methodName, ocFunctionDefinition.getText());
        return methodName;
    }

    /**
     * Retrieve existing Test Cases
     *
     * @param ocFunctionDefinition Function under test
     * @param taskParameter Task parameters receiving the existing test cases
     */
    public static void retrieveClassTest(OCFunctionDefinition ocFunctionDefinition, HarmonyCppContextInfo taskParameter) {
        // One second is the whole budget; when it runs out no test cases are recorded, not an
        // error.
        Optional<List<OCFunctionDefinition>> ocFunctionDefinitions = searchTestCase(ocFunctionDefinition, 1);
        // An empty Optional streams nothing, so the stored value is then an empty string rather
        // than null.
        String existingTestCases = ocFunctionDefinitions.stream()
            .flatMap(Collection::stream)
            .map(FileInfoRetriever::buildCompleteMethod)
            .collect(Collectors.joining("\n"));
        taskParameter.setExistingTestCase(existingTestCases);
    }

    /**
     * Timeout and any failure in the lookup are turned into an empty Optional by exceptionally, so
     * get() normally returns without throwing.
     */
    private static Optional<List<OCFunctionDefinition>> searchTestCase(OCFunctionDefinition ocFunctionDefinition, int timeOut) {
        // Retrieve existing Test Cases
        CompletableFuture<Optional<List<OCFunctionDefinition>>> future =
            CompletableFuture.supplyAsync(() -> OCUTPairCollector.retrieveTestCases(ocFunctionDefinition))
                .orTimeout(timeOut, TimeUnit.SECONDS)
                .exceptionally(ex -> Optional.empty());
        Optional<List<OCFunctionDefinition>> ocFunctionDefinitions = Optional.empty();
        try {
            ocFunctionDefinitions = future.get();
        } catch (InterruptedException | ExecutionException e) {
            // The interrupt flag is not restored here; the method still returns an empty result.
            LogUtil.error("searchTestCase ExecutionException", e);
        }
        return ocFunctionDefinitions;
    }
}
