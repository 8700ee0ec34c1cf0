/*
 * Merges unit-test text generated for one method and its conditional branches into one test file.
 * The caller passes a map whose "all" entry holds the main file and whose other entries, keyed by
 * branch name, hold extra cases. mergeTestContentWithPostProcess parses the main text into PSI,
 * finds the it cases in its describe body, and places each branch's it cases right after the last
 * main case, under a //key header and renamed where titles repeat. itNameMap is the state shared
 * through that merge. When no it case is found, the texts are simply joined one after another.
 */
package com.huawei.code.hos.util;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArktsBatchUtPostProcessUtil {
    private static final Logger log = LoggerFactory.getLogger(ArktsBatchUtPostProcessUtil.class);

    /**
     * Map key of the main test text; every other key names a branch and becomes its //key header.
     */
    public static final String ALL = "all";

    /**
     * Obtain the first parameter of the "it" function
     *
     * @param itStatement a instance of JavaScriptExpressionStatement
     * @return The first parameter of the "it" function
     */
    public static String getItFirstArgument(JavaScriptExpressionStatement itStatement) {
        // Takes the first call found depth-first, which for it('adds', ...) is the it call itself,
        // and returns its first argument without its first and last characters, so 'adds' becomes
        // adds. An empty string comes back when there is no call, argument list or first child.
        var callExpression = PsiTreeUtil.findChildOfType(itStatement, JavaScriptCallExpression.class);
        if (callExpression != null) {
            JavaScriptArgumentList argumentList = callExpression.getArgumentList();
            if (argumentList != null) {
                PsiElement firstArgument = argumentList.getFirstChild();
                if (firstArgument == null) {
                    return "";
                }

                var argStr = firstArgument.getText();
                // Assumes the first argument is a quoted literal; the two dropped characters are
                // its quotes.
                return argStr.substring(1, argStr.length() - 1);
            }
        }
        return "";
    }

    /**
     * Calculate the number of"it"methods whose names are repeated
     *
     * @param itMethods A list of "it" methods
     * @return name-> number of repeated"it"methods
     */
    public static Map<String, Integer> initItNameMap(List<JavaScriptExpressionStatement> itMethods) {
        Map<String, Integer> itNameMap = new HashMap<>();
        if (itMethods != null) {
            // Every title maps to 0, and on duplicates the merge function keeps the first entry,
            // so two cases named adds still give {adds=0}. mergeItOfBranch raises these counts as
            // renamed copies are added.
            itNameMap = itMethods.stream().collect(Collectors.toMap(ArktsBatchUtPostProcessUtil::getItFirstArgument, it -> 0,
                    (first, second) -> first));
        }
        return itNameMap;
    }

    /**
     * Merge test case content map and include post processing
     *
     * @param testContentMap Test case content map
     * @param project A instance of Project
     * @return Optional instance of merged file text content
     */
    public static Optional<String> mergeTestContentWithPostProcess(Map<String, String> testContentMap, Project project) {
        // Needs a non-empty map, a project and non-empty "all" text; otherwise an empty Optional
        // comes back, not the pattern-joined text.
        if (MapUtils.isEmpty(testContentMap) || project == null || StringUtils.isEmpty(testContentMap.get(ALL))) {
            log.warn("mergeTestContentWithPostProcess param is null {}", testContentMap);
            return Optional.empty();
        }

        String testFileStr = "";
        PsiFile testFile = createTmpJsFile(testContentMap.get(ALL), project);

        // The factory-built file and a path under the project base directory go to
        // ArkTsPostProcessUtil.createParsedPsiFileFromText, whose result replaces testFile; the
        // same path is later passed to removeTempFile.
        var filePath = filePath(project);
        testFile = ArkTsPostProcessUtil.createParsedPsiFileFromText(testFile,
                testContentMap.get(ALL), filePath);

        // Every branch's ArktsUtFile is built against this first function of the main file.
        JavaScriptFunction function =
                PsiTreeUtil.findChildOfType(testFile, JavaScriptFunction.class);
        if (function != null && testFile instanceof JavaScriptFile) {
            List<JavaScriptExpressionStatement> itMethods = getItMethodStatements(testFile);
            if (CollectionUtils.isNotEmpty(itMethods)) {
                Map<String, Integer> itNameMap = initItNameMap(itMethods);
                // The last main case's text is the anchor: String.replace swaps every occurrence
                // of it for itself plus the branch cases, so those cases follow it inside the
                // describe body.
                String lastIt = itMethods.get(itMethods.size() - 1).getText();
                testFileStr = testFile.getText();
                String branchCase = mergeBranchCase(testContentMap, project, lastIt, function, itNameMap);
                testFileStr = testFileStr.replace(lastIt, branchCase);
            }
        }

        // Runs whether or not the merge succeeded, before the result is chosen.
        ArkTsPostProcessUtil.removeTempFile(filePath);

        // testFileStr stays empty when there is no function, the file is not a JavaScriptFile, or
        // the describe body has no it case; then mergeTestByPattern joins the texts instead.
        return testFileStr.isEmpty() ? mergeTestByPattern(testContentMap) : Optional.of(testFileStr);
    }

    /**
     * Gives <basePath>/temp_est.ets; the empty string for a null project is not reached from the
     * public entry point, which returns early on null.
     */
    private static String filePath(Project project) {
        if (project == null) {
            return "";
        }
        String fileName = "temp_est.ets";
        String dirPath = project.getBasePath();
        return dirPath + "/" + fileName;
    }

    /**
     * Walks the export declaration, its first block, then the first block found depth-first inside
     * that, and keeps the direct children whose first primary expression is it. Unlike
     * ArktsUtFile.init, statements are not checked for errors or calls. Any missing level gives an
     * empty list.
     */
    private static List<JavaScriptExpressionStatement> getItMethodStatements(PsiFile file) {
        List<JavaScriptExpressionStatement> itMethodStatements = new ArrayList<>();
        JavaScriptExportDeclaration exportDeclaration =
                PsiTreeUtil.findChildOfType(file, JavaScriptExportDeclaration.class);
        if (exportDeclaration == null) {
            return itMethodStatements;
        }

        JavaScriptBlockStatement exportBlock =
                PsiTreeUtil.findChildOfType(exportDeclaration, JavaScriptBlockStatement.class);
        if (exportBlock == null) {
            return itMethodStatements;
        }

        JavaScriptBlockStatement describeBlock =
                PsiTreeUtil.findChildOfType(exportBlock, JavaScriptBlockStatement.class);
        if (describeBlock == null) {
            return itMethodStatements;
        }

        for (PsiElement element : describeBlock.getChildren()) {
            if (element instanceof JavaScriptExpressionStatement &&
                    ArktsUtFile.isContainsPrimaryExpressionIt((JavaScriptExpressionStatement) element)) {
                itMethodStatements.add((JavaScriptExpressionStatement) element);
            }
        }
        return itMethodStatements;
    }

    /**
     * Puts the "all" text first, then for each other non-empty entry a line separator, //key, a
     * line separator and its text, in the map's iteration order. For {all=A, b1=B} this gives A,
     * newline, //b1, newline, B.
     */
    private static Optional<String> mergeTestByPattern(Map<String, String> testContentMap) {
        StringBuilder stringBuilder = new StringBuilder();
        Pair<String, String> testString = Pair.of(testContentMap.get(ALL), "");
        stringBuilder.append(testString.getLeft());

        testContentMap.entrySet().stream().filter(entry -> !ALL.equals(entry.getKey())
                && StringUtils.isNotEmpty(entry.getValue())).forEach(
                entry -> {
                    stringBuilder
                            .append(System.lineSeparator())
                            .append("//")
                            .append(entry.getKey())
                            .append(System.lineSeparator());
                    stringBuilder.append(entry.getValue());
                }
        );
        return Optional.of(stringBuilder.toString());
    }

    /**
     * Starts with the last main case; for each non-"all", non-empty entry it parses the text into
     * a temporary file, reads its it cases through ArktsUtFile and appends an indented //key
     * header followed by those cases. An entry that does not parse to a JavaScriptFile adds
     * nothing, not even a header. One itNameMap serves every branch, so titles are numbered across
     * all of them.
     */
    private static String mergeBranchCase(Map<String, String> testContentMap, Project project, String lastIt, JavaScriptFunction function, Map<String, Integer> itNameMap) {
        StringBuilder branchCase = new StringBuilder();
        branchCase.append(lastIt);
        branchCase.append(System.lineSeparator());
        testContentMap.entrySet().stream().filter(entry -> !ALL.equals(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue())).forEach(
                entry -> {
                    PsiFile tmpFile = createTmpJsFile(entry.getValue(), project);
                    if (tmpFile instanceof JavaScriptFile) {
                        ArktsUtFile arktsUtFile = new ArktsUtFile((JavaScriptFile) tmpFile, function);
                        List<JavaScriptExpressionStatement> itFunctions = arktsUtFile.getItMethodStatements();
                        branchCase.append(System.lineSeparator())
                                .append("    ").append("//")
                                .append(entry.getKey())
                                .append(System.lineSeparator());
                        mergeItOfBranch(itFunctions, itNameMap, branchCase);
                    }

                }
        );
        return branchCase.toString();
    }

    /**
     * The "it" function of repeated merge conditional branches for the same method
     *
     * @param itFunctions A list of "it" methods contained in the condition branch
     * @param itNameMap  name-> number of repeated "it" methods
     * @param sb         String builder
     */
    public static void mergeItOfBranch(List<JavaScriptExpressionStatement> itFunctions,
                                       Map<String, Integer> itNameMap, StringBuilder sb) {
        for (var itFun : itFunctions) {
            var itStr = itFun.getText();
            var itName = getItFirstArgument(itFun);
            // Mutates itNameMap, so numbering carries across branches. If "adds" is already
            // present twice, the next one becomes adds_2. Only the title argument is renamed; the
            // rest of the case text is left as it is. A new name is recorded as 0 so that
            // its next repeat becomes _1.
            if (itNameMap.containsKey(itName)) {
                Integer newValue = itNameMap.get(itName) + 1;
                itNameMap.put(itName, newValue);
                itStr = appendToItTitle(itFun, itStr, "_" + newValue);
            } else {
                itNameMap.put(itName, 0);
            }
            // The four spaces go only before the case's first line; its later lines keep their own
            // indentation.
            sb.append("    ").append(itStr).append(System.lineSeparator());
        }
    }

    /**
     * Inserts suffix just before the closing quote of itFun's title, so itStr must be itFun's own
     * text for the offsets to match. If itFun starts at offset 100 and its title 'adds' ends at
     * 109, end is 8, the closing quote's index in it('adds', ...), giving it('adds_1', ...).
     * Without a call, argument list or first argument, itStr comes back unchanged.
     */
    public static String appendToItTitle(JavaScriptExpressionStatement itFun, String itStr, String suffix) {
        var callExpression = PsiTreeUtil.findChildOfType(itFun, JavaScriptCallExpression.class);
        if (callExpression == null || callExpression.getArgumentList() == null
                || callExpression.getArgumentList().getFirstChild() == null) {
            return itStr;
        }
        PsiElement firstArgument = callExpression.getArgumentList().getFirstChild();
        // Position just before the closing quote of the title literal.
        int end = firstArgument.getTextRange().getEndOffset() - itFun.getTextRange().getStartOffset() - 1;
        return itStr.substring(0, end) + suffix + itStr.substring(end);
    }

    /**
     * Builds an in-memory PSI file parsed with JavaScriptLanguage; the random UUID name keeps each
     * file distinct.
     */
    private static PsiFile createTmpJsFile(String content, Project project) {
        return PsiFileFactory.getInstance(project).createFileFromText(getTmpRandomFileName(),
                JavaScriptLanguage.INSTANCE, content);
    }

    private static String getTmpRandomFileName() {
        return String.format("%s.ets", UUID.randomUUID().toString());
    }
}
