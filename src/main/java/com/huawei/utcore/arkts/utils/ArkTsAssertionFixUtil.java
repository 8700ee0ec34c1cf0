/*
 * Repairs failing ArkTS unit-test assertions in a PSI test file, using the error output of the
 * test runner. Each failure's lines are parsed into one key/value map: function name, source line
 * number, expected and actual values and types, and a both-null flag. The line number picks a
 * statement from the compiled module in the project's .test cache, and that text locates the
 * matching expect statement inside the matching it(...) block. Fix strategies are tried in a fixed
 * order, each producing a ReplaceInfo. All replacements are then applied in one write command in
 * offset order, highlighted, and followed by import optimization and reformatting.
 */
package com.huawei.utcore.arkts.utils;

import com.huawei.ace.language.psi.JavaScriptArgumentList;
import com.huawei.ace.language.psi.JavaScriptCallExpression;
import com.huawei.ace.language.psi.JavaScriptExpression;
import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.ace.language.psi.capability.JavaScriptArgumentListCapability;
import com.huawei.utcore.arkts.bean.ArkTsCmdTestInfo;
import com.huawei.utcore.common.bean.ReplaceInfo;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessor;
import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.ide.util.EditorHelper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * ArkTs AssertionFix
 *
 */
public class ArkTsAssertionFixUtil {

    /**
     * Captures the word between "Error in" and the next comma as the test function name; for
     * example, "Error in testAdd, expect 1 equals 2" gives "testAdd".
     */
    private static final String FUNCTION_NAME_REGEX = "Error in (\\w+),";

    private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile(FUNCTION_NAME_REGEX);

    /**
     * Groups are function name, actual value and expected value; "expect 1 equals 2" gives actual
     * "1" and expected "2". Because the groups are greedy, the split happens at the last " equals
     * ".
     */
    private static final String ASSERT_EQUAL_REGEX = "Error in (\\w+), expect (.*) equals (.*)";

    private static final Pattern ASSERT_EQUAL_PATTERN = Pattern.compile(ASSERT_EQUAL_REGEX);

    /**
     * Five groups: function name, actual value, actual type, expected value and expected type.
     * Every line this matches also matches ASSERT_EQUAL_PATTERN, so it must be tried first.
     */
    private static final String EQUAL_TYPE_ERROR_REGEX = "Error in (\\w+), expect "
        + "(.*)\\[object (\\w+)] equals (\\w+)\\[object (\\w+)]strict mode inspect type";

    private static final Pattern EQUAL_TYPE_ERROR_PATTERN = Pattern.compile(EQUAL_TYPE_ERROR_REGEX);

    /**
     * Group 3 is the actual type name; "not {2}" requires "not" followed by exactly two spaces.
     */
    private static final String ASSERT_INSTANCEOF_REGEX =
        "Error in (\\w+), (.*) is \\[object (\\w+)]not {2}(.*)";

    private static final Pattern ASSERT_INSTANCEOF_PATTERN = Pattern.compile(ASSERT_INSTANCEOF_REGEX);

    /**
     * Groups are function name, expected text and actual text; any number of spaces may sit
     * between "actualValue" and "is".
     */
    private static final String ASSERT_NULL_REGEX = "Error in (\\w+), expect (.*), actualValue *is (.*)";

    private static final Pattern ASSERT_NULL_PATTERN = Pattern.compile(ASSERT_NULL_REGEX);

    /**
     * The reluctant ".*?" makes group 2 begin right after the first "actualValue is," that follows
     * "Expected actualValue".
     */
    private static final String UNLIMITED_REGEX =
        "Error in (\\w+), Expected actualValue.*?actualValue is,(.*)";

    private static final Pattern UNLIMITED_PATTERN = Pattern.compile(UNLIMITED_REGEX);

    /**
     * Expected capturing-group counts, compared with Matcher.groupCount() before groups are read.
     */
    private static final int GROUP_COUNT_TWO = 2;

    private static final int GROUP_COUNT_THREE = 3;

    private static final int GROUP_COUNT_FOUR = 4;

    private static final int GROUP_COUNT_FIVE = 5;

    /**
     * Removing this text un-negates a chain; inserting it after the expect(...) prefix negates
     * one.
     */
    private static final String NOT_POINT = "not().";

    /**
     * Swapped in assertTrue/assertFalse text; String.replace changes every occurrence in the
     * expression, arguments included.
     */
    private static final String FALSE = "False";

    private static final String TRUE = "True";

    /**
     * Keys of the result map that is shared by the log parsers and the fix builders.
     */
    private static final String FUNCTION_NAME = "functionName";

    private static final String LINE_NUM = "lineNum";

    private static final String EXPECTED = "expected";

    private static final String ACTUAL = "actual";

    private static final String ACTUAL_TYPE = "actualType";

    private static final String SINGLE_QUOTES = "'";

    /**
     * Marker stored as the expected value by parseUnlimited so that getActualOrNullReplaceInfo
     * handles unlimited assertions.
     */
    private static final String UNLIMITED = "unlimited";

    /**
     * Key whose presence means the log reported both actual and expected as null.
     */
    private static final String BOTH_NULL = "bothNull";

    private static final String ERROR_IN = "Error in";

    /**
     * Literal texts compared against parsed actual and expected values to select the
     * null/undefined/NaN/unlimited rewrite.
     */
    private static final String NULL_STRING = "null";

    /**
     * Comparison inversion: assertLarger becomes assertLessOrEqual, assertLargerOrEqual becomes
     * assertLess, and the reverse for the Less forms.
     */
    private static final String OR_EQUAL = "OrEqual";

    private static final String LARGER_OR_EQUAL = "LargerOrEqual";

    private static final String LESS = "Less";

    private static final String LARGER = "Larger";

    private static final String LESS_OR_EQUAL = "LessOrEqual";

    private static final String UNDEFINED = "Undefined";

    private static final String NAN = "NaN";

    /**
     * fixAssertion By ErrorLogs
     *
     * @param errorLogs errorLogs
     * @param arkTsCmdTestInfo arkTsCmdTestInfo
     * @return fixedFunctionNameList
     */
    public static List<String> fixAssertionByErrorLogs(List<List<String>> errorLogs,
        ArkTsCmdTestInfo arkTsCmdTestInfo) {
        // Each inner list holds the output lines of one failure; a failure that yields no fix adds
        // nothing. The result lists fixed function names in file-offset order.
        List<ReplaceInfo> replaceInfos = new ArrayList<>();
        // Only an empty outer list returns before the editor is touched; any other input reaches
        // batchReplaceAndHighlight, which reformats the file even when no fix was found.
        if (errorLogs.isEmpty()) {
            return new ArrayList<>();
        }
        for (List<String> errorLog : errorLogs) {
            if (CollectionUtils.isEmpty(errorLog)) {
                continue;
            }
            LogUtil.info("fixAssertion error log {}", errorLog);
            Optional<ReplaceInfo> replaceInfo = getReplaceInfo(errorLog, arkTsCmdTestInfo);
            replaceInfo.ifPresent(replaceInfos::add);
        }
        return batchReplaceAndHighlight(arkTsCmdTestInfo.getTestFile(), replaceInfos);
    }

    /**
     * get ReplaceInfo
     *
     * @param output output
     * @param arkTsCmdTestInfo arkTsCmdTestInfo
     * @return Optional of ReplaceInfo
     */
    public static Optional<ReplaceInfo> getReplaceInfo(List<String> output,
        ArkTsCmdTestInfo arkTsCmdTestInfo) {
        // Returns empty when there is no test file or no output, or when the log names a line
        // number but no function.
        PsiFile psiFile = arkTsCmdTestInfo.getTestFile();
        if (psiFile == null || CollectionUtils.isEmpty(output)) {
            return Optional.empty();
        }
        Map<String, String> result = new HashMap<>();
        // All lines write into one map, so later lines overwrite earlier ones: the last "Error in"
        // line supplies the function name and the last matching stack location supplies the line
        // number.
        output.forEach(line -> parseErrorLine(line, result, psiFile));
        String lineNumStr = result.get(LINE_NUM);
        String functionName = result.get(FUNCTION_NAME);
        if (StringUtils.isBlank(lineNumStr) && StringUtils.isBlank(functionName)) {
            return Optional.empty();
        }
        // 解析日志中根本没有这个lineNumStr，it测试用例都没有写的
        if (StringUtils.isBlank(lineNumStr) && StringUtils.isNotBlank(functionName)) {
            // Without a line number, only the first expect( statement of the named test is
            // considered.
            return getNoErrorLineReplaceInfo(psiFile, functionName);
        }
        if (StringUtils.isNotBlank(lineNumStr) && StringUtils.isNotBlank(functionName)) {
            return getErrorLineReplaceInfo(output, arkTsCmdTestInfo, lineNumStr, result);
        }
        return Optional.empty();
    }

    /**
     * Tries, in order, a type-based flip of the assertion, a null/undefined/NaN/unlimited rewrite,
     * and finally replacing the first argument with the observed actual value. The first strategy
     * that yields a fix wins.
     */
    private static Optional<ReplaceInfo> getErrorLineReplaceInfo(List<String> output,
        ArkTsCmdTestInfo arkTsCmdTestInfo, String lineNumStr,
        Map<String, String> result) {
        int lineNum;
        try {
            // The parsed number is a 1-based line in the compiled module, not in the source file.
            lineNum = Integer.parseInt(lineNumStr);
        } catch (NumberFormatException e) {
            LogUtil.error("ArkTsExecuteUtil getErrorLineReplaceInfo error,lineNum is" + lineNumStr, e);
            return Optional.empty();
        }
        // The compiled line must later equal the text of some expression statement in the source
        // test exactly; otherwise no call is found.
        String expectText = getExpectText(arkTsCmdTestInfo, lineNum);
        if (StringUtils.isBlank(expectText)) {
            return Optional.empty();
        }
        PsiFile psiFile = arkTsCmdTestInfo.getTestFile();
        Optional<JavaScriptCallExpression> callExpressionOptional = getJavaScriptCallExpression(psiFile,
                result.get(FUNCTION_NAME), expectText);
        if (callExpressionOptional.isEmpty()) {
            return Optional.empty();
        }
        JavaScriptCallExpression javaScriptCallExpression = callExpressionOptional.get();
        String expressionText = javaScriptCallExpression.getText();
        // Flips for negated, boolean, comparison and container assertions need no values from the
        // log, so they run before the log is parsed for values.
        Optional<ReplaceInfo> assertionTypeReplaceInfo = getAssertionTypeReplaceInfo(javaScriptCallExpression,
                expressionText, result);
        if (assertionTypeReplaceInfo.isPresent()) {
            return assertionTypeReplaceInfo;
        }
        if (CollectionUtils.isEmpty(output)) {
            return Optional.empty();
        }
        // The compiled statement text decides which value parser runs on each line; the parsers
        // may overwrite the function name in the shared map.
        output.forEach(line -> parseError(expectText, line, result));
        Optional<ReplaceInfo> actualOrNullReplaceInfo = getActualOrNullReplaceInfo(javaScriptCallExpression, result);
        if (actualOrNullReplaceInfo.isPresent()) {
            return actualOrNullReplaceInfo;
        }
        // The overload that replaces the first argument of the assertion call.
        return getReplaceInfo(result, javaScriptCallExpression);
    }

    /**
     * Maps the source test path to its compiled counterpart. For example, project "/p" and file
     * "/p/entry/src/ohosTest/ets/test/A.test.ets" give suffix
     * "/entry/src/ohosTest/ets/test/A.test.ets". The part before "/src" is "/entry", so the prefix
     * becomes
     * "/p/entry/.test/default/cache/default/default@UnitTestArkTS/esmodule/debug/entry/src/ohosTest/ets/test/A.test".
     * The method then returns the trimmed requested line of that prefix plus ".js", or of the
     * prefix plus ".ts", or "".
     */
    private static String getExpectText(ArkTsCmdTestInfo arkTsCmdTestInfo, int lineNum) {
        String projectPath = arkTsCmdTestInfo.getProjectPath();
        PsiFile psiFile = arkTsCmdTestInfo.getTestFile();
        if (psiFile == null) {
            return "";
        }
        String canonicalPath = psiFile.getVirtualFile().getCanonicalPath();
        if (StringUtils.isBlank(projectPath) || StringUtils.isBlank(canonicalPath)) {
            return "";
        }
        // The canonical path must begin with the project path; only the leading characters,
        // counted by the project path's length, are removed.
        String pathSuffix = canonicalPath.substring(projectPath.length());
        String removedSuffix = removeExtension(pathSuffix);
        String pathPrefix = projectPath + Arrays.stream(pathSuffix.split("/src")).toList().get(0)
            + "/.test/default/cache/default/default@UnitTestArkTS/esmodule/debug"
            + removedSuffix;
        // The .js file is preferred; .ts is tried only when .js is absent, and "" is returned when
        // neither exists.
        String srcFilePath = pathPrefix + ".js";
        File responseFile = new File(srcFilePath);
        if (!responseFile.exists()) {
            srcFilePath = pathPrefix + ".ts";
        }
        responseFile = new File(srcFilePath);
        if (!responseFile.exists()) {
            return "";
        }
        String fileContent = FileUtils.getFileContent(responseFile);
        List<String> fileLines = Arrays.stream(fileContent.split("\\n")).toList();
        // A line number past the end of the file yields "" instead of an exception.
        if (fileLines.size() < lineNum) {
            return "";
        }
        // Trimming removes indentation so the text can be compared with PSI statement text.
        return fileLines.get(lineNum - 1).trim();
    }

    /**
     * Runs only when the actual value is "null" or the expected value is null, Undefined, NaN or
     * the unlimited marker. In that case the whole assertion call is rewritten around its
     * expect(...) prefix.
     */
    private static Optional<ReplaceInfo> getActualOrNullReplaceInfo(
        JavaScriptCallExpression javaScriptCallExpression, Map<String, String> result) {
        String functionName = result.get(FUNCTION_NAME);
        String actual = result.get(ACTUAL);
        String expected = result.get(EXPECTED);
        if (!NULL_STRING.equals(actual) && !NULL_STRING.equals(expected) && !UNDEFINED.equals(expected)
                && !NAN.equals(expected) && !UNLIMITED.equals(expected)) {
            return Optional.empty();
        }
        // Descendant call expressions exclude the call itself, so for "expect(x).assertNull()" the
        // first entry is "expect(x)".
        List<JavaScriptCallExpression> callExpressionList = PsiTreeUtil.findChildrenOfAnyType(
                javaScriptCallExpression, JavaScriptCallExpression.class).stream().toList();
        List<String> primaryList = callExpressionList.stream().map(PsiElement::getText).toList();
        if (primaryList.isEmpty()) {
            return Optional.empty();
        }
        String actualName = primaryList.get(0);
        String replaceStr;
        // Actual "null" gives "expect(x).assertNull()". Any other actual, such as "5", gives
        // "expect(x).assertEqual('5')", always quoted as a string.
        if (NULL_STRING.equals(actual)) {
            replaceStr = actualName + ".assertNull()";
        } else {
            replaceStr = actualName + ".assertEqual('" + actual + "')";
        }
        int startOffset = javaScriptCallExpression.getTextRange().getStartOffset();
        int endOffset = javaScriptCallExpression.getTextRange().getEndOffset();
        return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
    }

    /**
     * Checks the assertion text against a fixed order of substrings; the first match decides the
     * rewrite, and all such rewrites cover the whole call.
     */
    private static Optional<ReplaceInfo> getAssertionTypeReplaceInfo(
        JavaScriptCallExpression javaScriptCallExpression, String expressionText, Map<String, String> result) {
        int startOffset = javaScriptCallExpression.getTextRange().getStartOffset();
        int endOffset = javaScriptCallExpression.getTextRange().getEndOffset();
        String functionName = result.get(FUNCTION_NAME);
        // "expect(a).not().assertEqual(1)" becomes "expect(a).assertEqual(1)".
        if (expressionText.contains(NOT_POINT)) {
            String replaceStr = expressionText.replace(NOT_POINT, "");
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }

        if (expressionText.contains("assertFalse")) {
            String replaceStr = expressionText.replace(FALSE, TRUE);
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }

        if (expressionText.contains("assertTrue")) {
            String replaceStr = expressionText.replace(TRUE, FALSE);
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }

        if (expressionText.contains("assertLarger")) {
            String replaceStr;
            if (expressionText.contains(OR_EQUAL)) {
                // "expect(a).assertLargerOrEqual(3)" becomes "expect(a).assertLess(3)"; without
                // OrEqual, "assertLarger(3)" becomes "assertLessOrEqual(3)".
                replaceStr = expressionText.replace(LARGER_OR_EQUAL, LESS);
            } else {
                replaceStr = expressionText.replace(LARGER, LESS_OR_EQUAL);
            }
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }

        if (expressionText.contains("assertLess")) {
            String replaceStr;
            if (expressionText.contains(OR_EQUAL)) {
                replaceStr = expressionText.replace(LESS_OR_EQUAL, LARGER);
            } else {
                replaceStr = expressionText.replace(LESS, LARGER_OR_EQUAL);
            }
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }

        // These assertions have no direct opposite, so they are negated instead. The both-null
        // case is handled first.
        if (expressionText.contains("assertClose") || expressionText.contains("assertThrowError")
            || expressionText.contains("assertContain") || expressionText.contains("assertDeepEquals")) {
            List<JavaScriptCallExpression> scriptCallExpressions = PsiTreeUtil.findChildrenOfAnyType(
                    javaScriptCallExpression, JavaScriptCallExpression.class).stream().toList();
            Optional<ReplaceInfo> bothNullReplaceInfo =
                getBothNullReplaceInfo(result, scriptCallExpressions, functionName);
            if (bothNullReplaceInfo.isPresent()) {
                return bothNullReplaceInfo;
            }
            if (CollectionUtils.isEmpty(scriptCallExpressions)) {
                return Optional.empty();
            }
            String actualName = scriptCallExpressions.get(0).getText();
            // The first descendant call, expect(...), starts at the same offset as the whole call,
            // so this points at the dot after it. Replacing that single dot with ".not()." turns
            // "expect(x).assertContain(y)" into "expect(x).not().assertContain(y)".
            startOffset = startOffset + actualName.length();
            endOffset = startOffset + 1;
            return Optional.of(new ReplaceInfo(startOffset, endOffset, "." + NOT_POINT, true, functionName));
        }

        return Optional.empty();
    }

    /**
     * When both values were reported null, replaces the first argument of expect(...) together
     * with the following character with "1).not()". For example,
     * "expect(null).assertDeepEquals(null)" covers "null)" and becomes
     * "expect(1).not().assertDeepEquals(null)".
     */
    private static Optional<ReplaceInfo> getBothNullReplaceInfo(Map<String, String> result,
        List<JavaScriptCallExpression> scriptCallExpressions, String functionName) {
        String bothNull = result.get(BOTH_NULL);
        if (!StringUtils.isBlank(bothNull) && !CollectionUtils.isEmpty(scriptCallExpressions)) {
            JavaScriptCallExpression callExpression = scriptCallExpressions.get(0);
            if (callExpression == null) {
                return Optional.empty();
            }
            JavaScriptArgumentList argumentList = callExpression.getArgumentList();
            if (argumentList == null) {
                return Optional.empty();
            }
            List<JavaScriptExpression> expressionList = argumentList.getExpressionList();
            if (CollectionUtils.isEmpty(expressionList)) {
                return Optional.empty();
            }
            JavaScriptExpression javaScriptExpression = expressionList.get(0);
            TextRange textRange = javaScriptExpression.getTextRange();
            if (textRange == null) {
                return Optional.empty();
            }
            int startOffset = textRange.getStartOffset();
            // The extra character is assumed to be the closing parenthesis of expect(...).
            int endOffset = textRange.getEndOffset() + 1;
            return Optional.of(new ReplaceInfo(startOffset, endOffset, "1).not()", true, functionName));
        }
        return Optional.empty();
    }

    /**
     * get ReplaceInfo when the error log has no error line number
     *
     * @param psiFile psiFile
     * @param functionName functionName
     * @return Optional of ReplaceInfo
     */
    public static Optional<ReplaceInfo> getNoErrorLineReplaceInfo(PsiFile psiFile, String functionName) {
        // Passing "" as the expect text makes the search return the first expect( statement of the
        // test.
        Optional<JavaScriptCallExpression> callExpression = getJavaScriptCallExpression(psiFile, functionName, "");
        if (callExpression.isEmpty()) {
            return Optional.empty();
        }
        JavaScriptCallExpression javaScriptCallExpression = callExpression.get();
        String expressionText = javaScriptCallExpression.getText();
        int startOffset = javaScriptCallExpression.getTextRange().getStartOffset();
        int endOffset = javaScriptCallExpression.getTextRange().getEndOffset();
        if (expressionText.contains(NOT_POINT)) {
            String replaceStr = javaScriptCallExpression.getText().replace(NOT_POINT, "");
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }
        return getNotPointReplaceInfo(functionName, javaScriptCallExpression, expressionText, startOffset);
    }

    /**
     * Only promise-state assertions are negated here, by inserting ".not()." after expect(...) as
     * in the line-number path; any other assertion gets no fix without a line number.
     */
    private static Optional<ReplaceInfo> getNotPointReplaceInfo(String functionName,
        JavaScriptCallExpression javaScriptCallExpression, String expressionText, int startOffset) {
        if (expressionText.contains("assertPromiseIsPending") || expressionText.contains("assertPromiseIsResolved")
            || expressionText.contains("assertPromiseIsRejected")) {
            List<JavaScriptCallExpression> scriptCallExpressions = PsiTreeUtil.findChildrenOfAnyType(
                    javaScriptCallExpression, JavaScriptCallExpression.class).stream().toList();
            if (CollectionUtils.isEmpty(scriptCallExpressions)) {
                return Optional.empty();
            }
            String actualName = scriptCallExpressions.get(0).getText();
            startOffset = startOffset + actualName.length();
            int endOffset = startOffset + 1;
            return Optional.of(new ReplaceInfo(startOffset, endOffset, "." + NOT_POINT, true, functionName));
        }
        return Optional.empty();
    }

    /**
     * Searches the expression statements nested in the given it(...) statement. A blank text
     * selects the first one starting with "expect(", and any other text requires an exact match.
     */
    private static JavaScriptExpressionStatement getExpectStatement(JavaScriptExpressionStatement statement,
        String text) {
        if (statement != null) {
            Collection<JavaScriptExpressionStatement> statements = PsiTreeUtil.findChildrenOfType(statement,
                JavaScriptExpressionStatement.class);
            for (JavaScriptExpressionStatement javaScriptExpressionStatement : statements) {
                String statementText = javaScriptExpressionStatement.getText();
                if (StringUtils.isBlank(statementText)) {
                    continue;
                }
                if (StringUtils.isBlank(text) && statementText.startsWith("expect(")) {
                    return javaScriptExpressionStatement;
                }
                if (StringUtils.isNotBlank(text) && statementText.equals(text)) {
                    return javaScriptExpressionStatement;
                }
            }
        }
        // When nothing matches, null is returned, and the caller then skips this test.
        return null;
    }

    /**
     * Visits every expression statement in the file, nested ones included, in tree order.
     */
    private static Optional<JavaScriptCallExpression> getJavaScriptCallExpression(PsiFile psiFile, String functionName,
        String expectText) {
        List<JavaScriptExpressionStatement> expressionStatements =
            PsiTreeUtil.findChildrenOfType(psiFile, JavaScriptExpressionStatement.class).stream().toList();
        for (JavaScriptExpressionStatement expressionStatement : expressionStatements) {
            String text = expressionStatement.getText();
            // Only statements starting with "it(" whose text contains the function name as a whole
            // word are searched. The first such test with a match wins.
            if (StringUtils.isBlank(text) || !text.startsWith("it(")
                || !Pattern.compile("\\b" + Pattern.quote(functionName) + "\\b").matcher(text).find()) {
                continue;
            }
            JavaScriptExpressionStatement statement = expressionStatement;
            // Tests whose statements don't match are skipped, so a later it(...) that mentions the
            // same name can still match.
            statement = getExpectStatement(statement, expectText);
            if (statement == null) {
                continue;
            }
            JavaScriptExpression expression = statement.getExpression();
            // The matched statement must itself be a call; otherwise the search moves on to the
            // next test.
            if (expression instanceof JavaScriptCallExpression javaScriptCallExpression) {
                return Optional.of(javaScriptCallExpression);
            }
        }
        return Optional.empty();
    }

    /**
     * Each line either supplies the function name (from an "Error in" line) or a line number (from
     * a stack location in the test file), never both.
     */
    private static void parseErrorLine(String content, Map<String, String> result, PsiFile psiFile) {
        String line = content.strip();
        // The stripped text is used only for the contains checks; the patterns run on the raw
        // content.
        if (line.contains(ERROR_IN)) {
            LogUtil.info("ArkTS AssertionFix errorLine {}", line);
            // The both-null flag is checked before the function name is read.
            if (line.contains("actualValue and expected can not be both null!!!")) {
                result.put(BOTH_NULL, "true");
            }
            Matcher numMatcher = FUNCTION_NAME_PATTERN.matcher(content);
            if (numMatcher.find()) {
                String functionName = numMatcher.group(1);
                result.put(FUNCTION_NAME, functionName);
                // Returning here keeps a function-name line from also being scanned for a line
                // number. A "Error in" line without a comma falls through to that scan.
                return;
            }
        }
        String psiFileName = psiFile.getName();
        String quoteFileName = removeExtension(psiFileName);
        // For "A.test.ets" the regex is "A.test.*:(\d+):"; its dots match any character. On "at t
        // (entry/A.test.js:42:10)" it captures "42", and the greedy ".*" selects the last
        // ":digits:" on the line.
        String errorLineNumRegex = quoteFileName + ".*:(\\d+):";
        Pattern errorLineNumPattern = Pattern.compile(errorLineNumRegex);
        Matcher numMatcher = errorLineNumPattern.matcher(content);
        if (numMatcher.find()) {
            LogUtil.info("ArkTS AssertionFix errorLineNum {}", line);
            String lineNumber = numMatcher.group(1);
            result.put(LINE_NUM, lineNumber);
        }
    }

    /**
     * Removes only the last extension: "A.test.ets" becomes "A.test", and "/x/A.test.ets" becomes
     * "/x/A.test".
     */
    private static String removeExtension(String fileName) {
        // 查找最后一个点 '.' 的索引
        int dotIndex = fileName.lastIndexOf('.');

        // 如果没有找到点，则返回原字符串
        if (dotIndex == -1) {
            return fileName;
        }

        // 返回点前面的所有内容
        return fileName.substring(0, dotIndex);
    }

    /**
     * Uses the compiled assertion text to choose the parser for "Error in" lines; assertEqual is
     * checked first, and other assertions leave the map unchanged.
     */
    private static void parseError(String expressionText, String content, Map<String, String> result) {
        if (StringUtils.isNotEmpty(expressionText) && content.contains(ERROR_IN)) {
            if (expressionText.contains("assertEqual")) {
                parseAssertEqual(content, result);
            } else if (expressionText.contains("assertInstanceOf")) {
                parseAssertInstanceOf(content, result);
            } else if (expressionText.contains("assertNull") || expressionText.contains("assertUndefined")
                || expressionText.contains("assertNaN")) {
                parseAssertNullOrSameType(content, result);
            } else if (expressionText.contains("assertNegUnlimited") || expressionText.contains("assertPosUnlimited")) {
                parseUnlimited(content, result);
            }
        }
    }

    /**
     * Example: "Error in t, Expected actualValue is Infinity, actualValue is,5" stores function
     * "t", expected marker "unlimited" and actual "5".
     */
    private static void parseUnlimited(String content, Map<String, String> result) {
        Matcher matcher = UNLIMITED_PATTERN.matcher(content);
        // 4.1 检查是否有匹配项
        if (matcher.find()) {
            // 4.2 获取捕获组的数量
            int groupCount = matcher.groupCount();
            if (groupCount == GROUP_COUNT_TWO) {
                result.put(FUNCTION_NAME, matcher.group(1));
                result.put(EXPECTED, UNLIMITED);
                result.put(ACTUAL, matcher.group(2));
            }
        }
    }

    /**
     * Example: "Error in t, expect null, actualValue is 5" stores expected "null" and actual "5",
     * which later produces assertEqual('5').
     */
    private static void parseAssertNullOrSameType(String content, Map<String, String> result) {
        Matcher matcher = ASSERT_NULL_PATTERN.matcher(content);
        // 4.1 检查是否有匹配项
        if (matcher.find()) {
            // 4.2 获取捕获组的数量
            int groupCount = matcher.groupCount();
            if (groupCount == GROUP_COUNT_THREE) {
                result.put(FUNCTION_NAME, matcher.group(1));
                result.put(EXPECTED, matcher.group(2));
                result.put(ACTUAL, matcher.group(3));
            }
        }
    }

    /**
     * Only the actual type is stored. For "Error in t, a is [object Array]not  Object", "Array"
     * later replaces the first argument as 'Array'.
     */
    private static void parseAssertInstanceOf(String content, Map<String, String> result) {
        Matcher matcher = ASSERT_INSTANCEOF_PATTERN.matcher(content);
        // 4.1 检查是否有匹配项
        if (matcher.find()) {
            // 4.2 获取捕获组的数量
            int groupCount = matcher.groupCount();
            if (groupCount == GROUP_COUNT_FOUR) {
                result.put(ACTUAL_TYPE, matcher.group(3));
            }
        }
    }

    /**
     * Example: "Error in t, expect 1[object Number] equals 1[object String]strict mode inspect
     * type" stores actual "1", actualType "Number", expected "1" and expectedType "String". A line
     * without type information falls back to the plain pattern.
     */
    private static void parseAssertEqual(String content, Map<String, String> result) {
        Matcher matcher = EQUAL_TYPE_ERROR_PATTERN.matcher(content);
        // 4.1 检查是否有匹配项
        if (matcher.find()) {
            // 4.2 获取捕获组的数量
            int groupCount = matcher.groupCount();
            if (groupCount == GROUP_COUNT_FIVE) {
                // 4.3 group(0) 为整个匹配的字符串，所以只取group(1~count)
                result.put(FUNCTION_NAME, matcher.group(1));
                result.put(ACTUAL, matcher.group(2));
                result.put(ACTUAL_TYPE, matcher.group(3));
                result.put(EXPECTED, matcher.group(4));
                result.put("expectedType", matcher.group(5));
            }
        } else {
            matcher = ASSERT_EQUAL_PATTERN.matcher(content);
            if (matcher.find()) {
                // 4.2 获取捕获组的数量
                int groupCount = matcher.groupCount();
                if (groupCount == GROUP_COUNT_THREE) {
                    result.put(FUNCTION_NAME, matcher.group(1));
                    result.put(ACTUAL, matcher.group(2));
                    result.put(EXPECTED, matcher.group(3));
                }
            }
        }
    }

    /**
     * Replaces the first argument of the outer assertion call, for example "2" in
     * "expect(a).assertEqual(2)", with a literal built from the parsed actual value and type.
     */
    private static Optional<ReplaceInfo> getReplaceInfo(Map<String, String> result,
        JavaScriptCallExpression methodCallExpression) {
        String text = methodCallExpression.getText();
        String actual = result.get(ACTUAL);
        String actualType = result.get(ACTUAL_TYPE);
        String functionName = result.get(FUNCTION_NAME);
        JavaScriptArgumentList argumentList = methodCallExpression.getArgumentList();
        if (argumentList == null) {
            return Optional.empty();
        }
        // The argument list is read inside a read action, as PSI access requires.
        List<JavaScriptExpression> javaScriptExpressions = ReadAction
            .compute(((JavaScriptArgumentListCapability)argumentList)::getExpressionList);
        // 2、解析出不正确的值，并判断什么类型，拿到表达式
        if (StringUtils.isNotEmpty(text) && !javaScriptExpressions.isEmpty()) {
            JavaScriptExpression javaScriptExpression = javaScriptExpressions.get(0);
            int startOffset = javaScriptExpression.getTextRange().getStartOffset();
            int endOffset = javaScriptExpression.getTextRange().getEndOffset();
            // Without a type the actual value is quoted. A Number type keeps it unquoted (actual
            // "3" gives 3), a String type with a value keeps it quoted, and any other type inserts
            // the quoted type name.
            String replaceStr = SINGLE_QUOTES + actual + SINGLE_QUOTES;
            if (StringUtils.isNotEmpty(actualType)) {
                if ("Number".equals(actualType)) {
                    replaceStr = actual;
                } else if ("String".equals(actualType) && StringUtils.isNotEmpty(actual)) {
                    replaceStr = SINGLE_QUOTES + actual + SINGLE_QUOTES;
                } else {
                    replaceStr = SINGLE_QUOTES + actualType + SINGLE_QUOTES;
                }
            }
            // 3、返回修复表达式信息
            return Optional.of(new ReplaceInfo(startOffset, endOffset, replaceStr, true, functionName));
        }
        return Optional.empty();
    }

    /**
     * Returns the last child of the expression's last child, two levels down; empty when the
     * expression or its last child is null.
     */
    private static Optional<PsiElement> getLastLastPsiElement(JavaScriptExpression javaScriptExpression) {
        if (javaScriptExpression == null) {
            return Optional.empty();
        }
        PsiElement lastPsiElement = javaScriptExpression.getLastChild();
        if (lastPsiElement == null) {
            return Optional.empty();
        }
        return Optional.of(lastPsiElement.getLastChild());
    }

    /**
     * batch Replace And Highlight
     *
     * @param testFile testFile
     * @param replaceInfos replaceInfos
     * @return fixedFunctionNameList
     */
    public static List<String> batchReplaceAndHighlight(PsiFile testFile, List<ReplaceInfo> replaceInfos) {
        // Edits go through the editor document of the opened file inside one write command;
        // nothing changes if no editor opens.
        List<String> fixedFunctionNameList = new ArrayList<>();
        WriteCommandAction.runWriteCommandAction(testFile.getProject(), () -> {
            Editor editor = EditorHelper.openInEditor(testFile);
            if (editor == null) {
                return;
            }
            Document document = editor.getDocument();
            // Offsets in each ReplaceInfo refer to the unedited file, so this running delta shifts
            // later edits. A 4-character range replaced by 6 characters adds 2, and a later range
            // [20,21) is then applied at [22,23).
            int preOffset = 0;

            // Ascending start order ensures only earlier edits contribute to the shift.
            List<ReplaceInfo> sortedReplaceInfos =
                replaceInfos.stream().sorted(Comparator.comparing(ReplaceInfo::getStartOffset))
                    .toList();
            for (ReplaceInfo replaceInfo : sortedReplaceInfos) {
                int start = replaceInfo.getStartOffset() + preOffset;
                int end = replaceInfo.getEndOffset() + preOffset;

                // 替换
                document.replaceString(start, end, replaceInfo.getReplaceText());

                // One name is added per applied edit, so a function fixed twice appears twice.
                fixedFunctionNameList.add(replaceInfo.getFixedFunctionName());

                // 高亮
                ArrayList<RangeHighlighter> highlighters = new ArrayList<>();
                String replaceText = replaceInfo.getReplaceText();
                if (replaceText.isEmpty()) {
                    continue;
                }
                // The highlight excludes leading and trailing whitespace. For "  abc " at 10, the
                // end is 10+5=15 and the start is 10+6-4=12, covering "abc".
                int highlightEnd = start + replaceText.stripTrailing().length();
                int highlightStart = start + replaceText.length() - replaceText.stripLeading().length();
                if (replaceInfo.isHighlight()) {
                    HighlightManager.getInstance(testFile.getProject())
                        .addRangeHighlight(editor, highlightStart, highlightEnd,
                            EditorColors.LIVE_TEMPLATE_ATTRIBUTES, false, highlighters);
                }

                // The shift grows by the new length minus the replaced length.
                preOffset += replaceInfo.getReplaceText().length() - (end - start);
            }
            // 格式化
            AbstractLayoutCodeProcessor processor =
                new ReformatCodeProcessor(testFile.getProject(), testFile, null, false);
            // Wrapping chains the processors so that import optimization and reformatting run
            // together.
            processor = new OptimizeImportsProcessor(processor);
            processor.runWithoutProgress();
            // A further reformat is queued for after the code style settings are computed.
            CodeStyleManager.getInstance(testFile.getProject()).scheduleReformatWhenSettingsComputed(testFile);
        });
        return fixedFunctionNameList;
    }
}
