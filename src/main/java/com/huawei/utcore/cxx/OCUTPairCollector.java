/*
 * Builds unit-test pairs for C/C++ functions by finding, for each source function, the test
 * functions that reference it, and writes the results as JSON lines. mapSourceAndTestCode drives
 * the flow: it takes either one function or every function in non-test C++ project files. For each
 * one, retrieveTestCases runs a reference search and keeps references inside test functions. When
 * those span several files, checkTestFunc narrows them to tests that assert near the call.
 * Matching tests become a UTPair through TestInfoRetriever, and outputTestCaseInfo writes all
 * pairs to one file, while retrieveTestInfo runs the whole chain in a cancellable background task.
 */
package com.huawei.utcore.cxx;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.common.utils.ProcessUtil;
import com.huawei.utcore.cxx.bean.UTPair;
import com.huawei.utcore.cxx.datacollect.TestInfoRetriever;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCallExpression;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCall;
import com.jetbrains.cidr.lang.psi.impl.OCMacroCallImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class OCUTPairCollector {
    /**
     * retrieve test info
     *
     * @param function function to analyze
     */
    public static void retrieveTestInfo(OCFunctionDefinition function) {
        Project project = function.getProject();
        // The background task can be cancelled; because the repo name is fixed to all, the output
        // goes to the project base path as all_utpair.jsonl.
        ProgressManager.getInstance()
            .run(new Task.Backgroundable(project, "Loading", true, null) {
                public void run(@NotNull ProgressIndicator indicator) {
                    List<UTPair> utPairList = mapSourceAndTestCode(project, function);
                    String saveDir = project.getBasePath();
                    String repoName = "all";
                    outputTestCaseInfo(utPairList, saveDir, repoName);
                }
            });
    }

    public static List<UTPair> mapSourceAndTestCode(Project project, OCFunctionDefinition function) {
        // Wrapped in a synchronized list; each source function adds at most one UTPair to it.
        List<UTPair> utPairList = Collections.synchronizedList(new ArrayList<>());
        // A null function means the whole project: every function definition found in non-test C++
        // content files is analyzed.
        List<OCFunctionDefinition> functions = function == null
            ? retrieveFunctions(project)
            : Lists.newArrayList(function);
        LogUtil.debug("Number of functions to be analyzed is {}", functions.size());
        AtomicInteger num = new AtomicInteger(1);
        for (OCFunctionDefinition source : functions) {
            try {
                dealWithOneFunction(source, utPairList, num, functions);
            } catch (ProcessCanceledException e) {
                throw e;
            } catch (Throwable e) {
                LogUtil.error("mapSourceAndTestCode: Obtain utpair error: " + source.getName(), e);
            }
        }
        LogUtil.debug("Number of generated corpus is {}", utPairList.size());
        return utPairList;
    }

    private static void dealWithOneFunction(OCFunctionDefinition source, List<UTPair> utPairList, AtomicInteger num,
                                            List<OCFunctionDefinition> functions) {
        // PSI reads and the test lookup run inside one read action; the counter is advanced after
        // logging, so the first function is reported as 1 of N.
        ReadAction.run(() -> {
            LogUtil.info("Analytical Method Name is {}", source.getSymbol());
            Optional<List<OCFunctionDefinition>> testFunctions = retrieveTestCases(source);
            testFunctions.ifPresent(func -> {
                UTPair utPair = setToUTPair(source, func);
                utPairList.add(utPair);
            });
            LogUtil.info("Analysis Progress{}.All {}", num, functions.size());
            num.getAndIncrement();
        });
    }

    private static List<OCFunctionDefinition> retrieveFunctions(Project project) {
        return ReadAction.compute(() -> {
            List<OCFunctionDefinition> allFunctions = new ArrayList<>();
            // Visits every content file and returning true keeps the iteration going; only C++
            // files not classed as test files contribute their function definitions.
            ProjectFileIndex.getInstance(project).iterateContent(virtualFile -> {
                if (CppFileUtil.isCppFile(virtualFile) && !CppFileUtil.isTestCppFile(virtualFile)) {
                    PsiFile psiFile = FileUtils.getPsiFile(virtualFile, project);
                    allFunctions
                        .addAll(new ArrayList(
                            PsiTreeUtil.findChildrenOfType(psiFile, OCFunctionDefinition.class))
                        );
                }
                return true;
            });
            return allFunctions;
        });
    }

    /**
     * retrieve Test Cases
     *
     * @param source source PsiElement
     * @return OCFunctionDefinition list
     */
    public static Optional<List<OCFunctionDefinition>> retrieveTestCases(final OCFunctionDefinition source) {
        Map<PsiFile, List<OCFunctionDefinition>> findTestMap = new HashMap<>();
        ProcessUtil.runProcess(() -> {
            // Each reference is mapped to its enclosing function definition, kept only if that
            // function is a test, and grouped by the file that holds it.
            findTestMap.putAll(
                ReferencesSearch.search(
                    source, ProjectScope.getProjectScope(source.getProject()))
                    .mapping(psiReference -> PsiTreeUtil
                        .getParentOfType(psiReference.getElement(), OCFunctionDefinition.class))
                    .filtering(CppFileUtil::isTestFun)
                    .findAll().stream()
                    .collect(Collectors.groupingBy(PsiElement::getContainingFile))
            );
        });
        // With no matches this yields an empty Optional; with a single file, its whole list is
        // used without the assertion check.
        if (findTestMap.size() <= 1) {
            return findTestMap.values().stream().findFirst();
        }
        return filterTestByFile(source, findTestMap);
    }

    private static Optional<List<OCFunctionDefinition>> filterTestByFile(final OCFunctionDefinition source,
                                                                         Map<PsiFile, List<OCFunctionDefinition>> findTestMap) {
        // Tests are regrouped by file after dropping those that fail checkTestFunc, and the file
        // with the most remaining tests wins; if none pass, the result is empty.
        Map<PsiFile, List<OCFunctionDefinition>> map = findTestMap.values().stream()
            .flatMap(Collection::stream)
            .filter(testFunctionDefinition -> checkTestFunc(source, testFunctionDefinition))
            .collect(Collectors.groupingBy(PsiElement::getContainingFile));
        return map.values().stream().max(Comparator.comparing(List::size));
    }

    private static boolean checkTestFunc(OCFunctionDefinition source,
                                         OCFunctionDefinition testFunctionDefinition) {
        // The loop below compares text offsets as it advances through these calls, so the window
        // logic relies on them being visited in their order within the test function.
        List<OCCallExpression> functionCalls =
            new ArrayList<>(PsiTreeUtil.findChildrenOfType(testFunctionDefinition, OCCallExpression.class));
        List<OCMacroCall> ocMacroCalls = PsiTreeUtil.findChildrenOfType(testFunctionDefinition, OCMacroCall.class)
            .stream()
            .filter(OCUTPairCollector::isTestMacroCall)
            .collect(Collectors.toList());
        // A test with no assertion macro is never paired.
        if (CollectionUtils.isEmpty(ocMacroCalls)) {
            return false;
        }
        Iterator<OCCallExpression> iterator = functionCalls.iterator();
        boolean isFind = false; // at source func
        int start = 0;
        int end = 0;
        while (iterator.hasNext()) {
            OCCallExpression ocCallExpression = iterator.next();
            // Any call nested inside one of the assertion macros accepts the test at once, whether
            // or not it calls the source.
            if (ocMacroCalls.stream().anyMatch(ocMacroCall -> ocMacroCall
                .isEquivalentTo(PsiTreeUtil.getParentOfType(ocCallExpression, OCMacroCallImpl.class)))) {
                return true;
            }
            // Once the source has been called, the next call with non-empty text closes the window
            // at its start offset.
            if (isFind && !StringUtils.isEmpty(ocCallExpression.getText())) {
                end = ocCallExpression.getTextRange().getStartOffset();
            }
            // For example, the source call ends at 120 and the next call starts at 150; an ASSERT
            // macro starting at 130 lies strictly inside, so the test passes.
            if (start > 0 && end > 0) {
                return eleIn(ocMacroCalls, start, end);
            }
            // A call resolving to the source opens a new window at its end offset, and a later
            // source call restarts it.
            if (ocCallExpression.getReference() != null
                && ocCallExpression.getReference().isReferenceTo(source.getOriginalElement())) {
                isFind = true;
                start = ocCallExpression.getTextRange().getEndOffset();
                end = 0;
            }
        }
        // If no call followed the last source call, the window runs to the end of the test
        // function.
        if (start > 0) {
            return eleIn(ocMacroCalls, start, testFunctionDefinition.getTextRange().getEndOffset());
        }
        return false;
    }

    private static boolean isTestMacroCall(OCMacroCall vv) {
        // The prefix match is case-sensitive, so assert, EXPECT and ASSERT forms count but Assert
        // does not.
        return vv.getText().startsWith("assert") || vv.getText().startsWith("EXPECT") || vv.getText()
            .startsWith("ASSERT");
    }

    private static boolean eleIn(List<OCMacroCall> ocMacroCalls, int start, int end) {
        // Both bounds are exclusive, and only the macro's start offset is compared.
        return ocMacroCalls.stream()
            .anyMatch(e -> e.getTextRange().getStartOffset() > start && e.getTextRange().getStartOffset() < end);
    }

    private static UTPair setToUTPair(OCFunctionDefinition source, List<OCFunctionDefinition> testFunctionList) {
        UTPair utPair = new UTPair();
        TestInfoRetriever.retrieveTestInfo(testFunctionList, utPair, source);
        return utPair;
    }

    /**
     * output testCase info to FIle
     *
     * @param utPairList list of collected UTPairs
     * @param saveDir directory to save the UTPairs
     * @param repoName repo name of current project
     */
    public static void outputTestCaseInfo(List<UTPair> utPairList, String saveDir, String repoName) {
        int utpairSize = utPairList.size();
        String filePath = saveDir + File.separator + repoName + "_utpair.jsonl";
        // An empty list writes nothing and leaves any existing file untouched; otherwise the file
        // is overwritten rather than appended.
        if (!utPairList.isEmpty()) {
            try (FileOutputStream outputStream = new FileOutputStream(filePath, false)) {
                for (UTPair utPair : utPairList) {
                    // Every pair is stamped with the total pair count, then written as one UTF-8
                    // JSON line.
                    utPair.setProjectUTPairNum(utpairSize);
                    outputStream.write((new Gson().toJson(utPair) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                LogUtil.info("finish write {}", filePath);
            } catch (IOException e) {
                // Write failures are logged, not rethrown, so callers get no signal of them.
                LogUtil.error("outputTestCaseInfo IOException: ", e);
            }
        }
    }
}
