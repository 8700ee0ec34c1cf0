/*
 * Merges unit-test code produced in batches into one ArkTS test text. The input map holds the base
 * test under the key "all" and further test code under other keys. The base is parsed into a
 * temporary PSI file, and its it(...) statements are read from the first block nested in the
 * export's block. The last of those statements is replaced in the text by itself followed by each
 * branch's it blocks, each branch headed by a comment holding its key. A title-to-count map,
 * seeded from the base and shared across branches, numbers repeated it titles. When the PSI path
 * yields no text, the pieces are concatenated under comment headers instead.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.JavaScriptLanguage;
import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptBlockStatement;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExportDeclaration;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.psi.JavaScriptFile;
import com.huawei.code.hos.util.ArktsBatchUtPostProcessUtil;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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

/**
 * A processor for merge batches result
 *
 */
public class ArkTsBatchUTPostProcessUtil {

    /**
     * Map key of the base test content; every other key is a branch whose code is merged after it.
     */
    public static final String ALL = "all";

    /**
     * get it  First  Argument
     *
     * @param itStatement element
     * @return String it first argument
     */
    public static String getItFirstArgument(JavaScriptExpressionStatement itStatement) {
        // Only the first call expression found under the statement is used, and its first argument
        // is taken as the test title.
        JavaScriptCallExpression callExpression =
                PsiTreeUtil.findChildOfType(itStatement, JavaScriptCallExpression.class);
        if (callExpression != null) {
            JavaScriptArgumentList argumentList = callExpression.getArgumentList();
            if (argumentList != null) {
                PsiElement firstArgument = argumentList.getFirstChild();
                if (firstArgument == null) {
                    return "";
                }
                String argStr = firstArgument.getText();
                if (StringUtils.isEmpty(argStr)) {
                    return "";
                }
                // Drops the first and last characters of the argument text, so a quoted title
                // "'adds two'" becomes "adds two".
                return argStr.substring(1, argStr.length() - 1);
            }
        }
        return "";
    }

    /**
     * get inited it name map
     *
     * @param itMethods JavaScriptExpressionStatement list
     * @return map
     */
    public static Map<String, Integer> initItNameMap(List<JavaScriptExpressionStatement> itMethods) {
        // A null list gives an empty map.
        Map<String, Integer> itNameMap = new HashMap<>();
        if (itMethods != null) {
            // Every title starts at count 0; when two statements share a title, the merge function
            // keeps the first entry, so the key appears once.
            itNameMap = itMethods.stream()
                    .collect(Collectors.toMap(ArkTsBatchUTPostProcessUtil::getItFirstArgument, it -> 0,
                            (first, second) -> first));
        }
        return itNameMap;
    }

    /**
     * merge Test Content With PostProcess
     *
     * @param testContentMap branchedTestCode
     * @param project        project
     * @return mergedTestCode
     */
    public static Optional<String> mergeTestContentWithPostProcess(Map<String, String> testContentMap,
                                                                   Project project) {
        // The merge needs a non-empty map, a project and non-empty "all" content; otherwise the
        // result is empty rather than a fallback merge.
        if (MapUtils.isEmpty(testContentMap) || project == null
                || StringUtils.isEmpty(testContentMap.get(ALL))) {
            LogUtil.info("mergeTestContentWithPostProcess param is null {}", testContentMap);
            return Optional.empty();
        }
        String testFileStr = "";
        PsiFile testFile = createTmpJsFile(testContentMap.get(ALL), project);
        String filePath = filePath(project);
        // The base is first created under a random name and then passed, together with the fixed
        // path from filePath, to ArkTsPostProcessUtil for reparsing. The file at that path is
        // deleted before returning.
        testFile = ArkTsPostProcessUtil.createParsedPsiFileFromText(testFile,
                testContentMap.get(ALL), filePath);
        JavaScriptFunction function =
                PsiTreeUtil.findChildOfType(testFile, JavaScriptFunction.class);
        if (function != null && testFile instanceof JavaScriptFile) {
            // get all it method
            List<JavaScriptExpressionStatement> itMethods = getItMethodStatements(testFile);
            if (CollectionUtils.isNotEmpty(itMethods)) {
                Map<String, Integer> itNameMap = initItNameMap(itMethods);
                // extract last it statement
                testFileStr = testFile.getText();
                // The last it statement is the anchor: its full text, extended to its closing "
                // });", is what gets replaced by the merged branch cases.
                String lastIt = getLastIt(itMethods, testFileStr);
                // merge branch case
                String branchCase = mergeBranchCase(testContentMap, project, lastIt, function, itNameMap);
                // String.replace swaps every occurrence of lastIt in the file text, not just the
                // last one.
                testFileStr = testFileStr.replace(lastIt, branchCase);
                // A "}" is appended when the merged text no longer ends with one.
                if (!testFileStr.strip().endsWith("}")) {
                    testFileStr += "\n}";
                }
            }
        }
        FileUtils.deleteFile(filePath);
        // Any path that left testFileStr empty (no function, not a JavaScriptFile, or no it
        // statements) falls back to plain concatenation.
        return testFileStr.isEmpty() ? mergeTestByPattern(testContentMap) : Optional.of(testFileStr);
    }

    private static String getLastIt(List<JavaScriptExpressionStatement> itMethods, String testFileStr) {
        JavaScriptExpressionStatement statement = itMethods.get(itMethods.size() - 1);
        String lastIt = statement.getText();
        return getWholeString(testFileStr, lastIt);
    }

    private static String filePath(Project project) {
        if (project == null) {
            return "";
        }
        // Every call uses the same name under the project base path. A null project gives an empty
        // path.
        String fileName = "temp_est.ets";
        String dirPath = project.getBasePath();
        return dirPath + "/" + fileName;
    }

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
        // The describe block is taken as the first block statement nested inside the export block;
        // only its direct children are checked for it statements.
        JavaScriptBlockStatement describeBlock =
                PsiTreeUtil.findChildOfType(exportBlock, JavaScriptBlockStatement.class);
        if (describeBlock == null) {
            return itMethodStatements;
        }
        for (PsiElement element : describeBlock.getChildren()) {
            if (element instanceof JavaScriptExpressionStatement
                    && ArkTsPsiUtil.isContainsPrimaryExpressionIt((JavaScriptExpressionStatement) element)) {
                itMethodStatements.add((JavaScriptExpressionStatement) element);
            }
        }
        return itMethodStatements;
    }

    private static Optional<String> mergeTestByPattern(Map<String, String> testContentMap) {
        StringBuilder stringBuilder = new StringBuilder();
        // The base text comes first, and each non-empty branch follows under a "//key" line. For
        // example, {all: A, b1: B} gives A, a newline, "//b1", a newline, then B. Branch order
        // follows the map's iteration order.
        Pair<String, String> testString = Pair.of(testContentMap.get(ALL), "");
        stringBuilder.append(testString.getLeft());
        testContentMap.entrySet().stream()
                .filter(entry -> !ALL.equals(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue()))
                .forEach(entry -> {
                    stringBuilder.append(System.lineSeparator()).append("//").append(entry.getKey())
                            .append(System.lineSeparator());
                    stringBuilder.append(entry.getValue());
                });
        return Optional.of(stringBuilder.toString());
    }

    private static String mergeBranchCase(Map<String, String> testContentMap, Project project,
                                          String lastIt, JavaScriptFunction function,
                                          Map<String, Integer> itNameMap) {
        StringBuilder branchCase = new StringBuilder();
        // A last it that ends with "});" is kept in front of the branch cases. Otherwise it is
        // dropped, and a closing "  });" is appended after the branches instead.
        if (lastIt.endsWith("});")) {
            branchCase.append(lastIt);
            branchCase.append(System.lineSeparator());
        }
        testContentMap.entrySet().stream()
                .filter(entry -> !ALL.equals(entry.getKey()) && StringUtils.isNotEmpty(entry.getValue()))
                .forEach(entry -> {
                    PsiFile tmpFile = createTmpJsFile(entry.getValue(), project);
                    if (tmpFile instanceof JavaScriptFile) {
                        // Each branch is parsed into its own temporary file, and its it statements
                        // are read through ArkTsUTFile with the base file's function.
                        ArkTsUTFile arktsUtFile = new ArkTsUTFile((JavaScriptFile) tmpFile, function, null);
                        List<JavaScriptExpressionStatement> itFunctions = arktsUtFile.getItMethodStatements();
                        branchCase.append(System.lineSeparator()).append("    ").append("//").append(entry.getKey())
                                .append(System.lineSeparator());
                        // The name map is the same object for every branch, so numbering carries
                        // across branches. A title "case" in the base, then in branch A, then in
                        // branch B, becomes "case", "case_1" and "case_2".
                        mergeItOfBranch(itFunctions, itNameMap, branchCase, entry.getValue());
                    }
                });
        if (!lastIt.endsWith("});")) {
            branchCase.append("  });");
        }
        return branchCase.toString();
    }

    /**
     * mergeItOfBranch
     *
     * @param itFunctions itFunctions
     * @param itNameMap   itNameMap
     * @param sb          sb
     * @param text        text
     */
    public static void mergeItOfBranch(List<JavaScriptExpressionStatement> itFunctions,
                                       Map<String, Integer> itNameMap, StringBuilder sb, String text) {
        for (JavaScriptExpressionStatement itFun : itFunctions) {
            String itStr = itFun.getText();
            itStr = getWholeString(text, itStr);
            // An it block whose extended text does not end with "});" is left out of the merge.
            if (!itStr.endsWith("});")) {
                continue;
            }
            String itName = ArkTsBatchUTPostProcessUtil.getItFirstArgument(itFun);
            // A repeated name gets a numbered suffix: a second "case" becomes "case_1", a third
            // "case_2". Only the title is renamed; the rest of the block is left as it is.
            if (itNameMap.containsKey(itName)) {
                Integer newValue = itNameMap.get(itName) + 1;
                itNameMap.put(itName, newValue);
                itStr = ArktsBatchUtPostProcessUtil.appendToItTitle(itFun, itStr, "_" + newValue);
            } else {
                // A title that is new so far is recorded with count 0, so its next repeat gets the
                // suffix "_1".
                itNameMap.put(itName, 0);
            }
            sb.append("    ").append(itStr).append(System.lineSeparator());
        }
    }

    private static String getWholeString(String text, String itStr) {
        String wholeStr = itStr;
        // PSI text may stop before the closing "    });"; the text is extended up to and including
        // the next "    });" (found as "    });\n"), without its newline. The constant 7 is that close's length.
        if (!itStr.endsWith("    });")) {
            // The extension starts after the first occurrence of itStr in the text; when no "
            // });\n" follows it, itStr is returned unchanged.
            int startIndex = text.indexOf(itStr) + itStr.length();
            int indexOf = text.indexOf("    });\n", startIndex);
            if (indexOf == -1) {
                return itStr;
            }
            int endIndex = indexOf + 7;
            wholeStr = itStr + text.substring(startIndex, endIndex);
        }
        return wholeStr;
    }

    private static PsiFile createTmpJsFile(String content, Project project) {
        // A fresh UUID name for each call gives every temporary file its own name.
        return FileUtils.createPsiFile(project, getTmpRandomFileName(), JavaScriptLanguage.INSTANCE, content);
    }

    private static String getTmpRandomFileName() {
        // Names take the form "<uuid>.ets".
        return String.format("%s.ets", UUID.randomUUID().toString());
    }
}
