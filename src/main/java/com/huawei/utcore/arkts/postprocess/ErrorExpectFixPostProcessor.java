/*
 * Deletes expect statements inside it methods that never call an assertion. For each it method
 * statement every descendant expression statement is collected, and any whose text starts with
 * `expect(` but contains none of the names in assertionList is removed.
 */
package com.huawei.utcore.arkts.postprocess;

import com.huawei.ace.language.psi.JavaScriptExpressionStatement;
import com.huawei.utcore.arkts.bean.ArkTsUTFile;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * ErrorExpectFixPostProcessor
 */
public class ErrorExpectFixPostProcessor extends ArkTsPostProcessor {
    /**
     * Assertion names matched by substring against the whole statement text, so a name anywhere in
     * the chain keeps the statement.
     */
    private final List<String> assertionList = Arrays.asList("assertClose", "assertContain", "assertEqual",
        "assertFail", "assertFalse", "assertTrue", "assertInstanceOf", "assertLarger", "assertLess", "assertNull",
        "assertThrowError", "assertUndefined", "assertNaN", "assertNegUnlimited", "assertPosUnlimited",
        "assertDeepEquals", "assertPromiseIsPending", "assertPromiseIsRejected", "assertPromiseIsRejectedWith",
        "assertPromiseIsRejectedWithError", "assertPromiseIsResolved", "assertPromiseIsResolvedWith");

    /**
     * ErrorExpectFixPostProcessor
     *
     * @param arktsUtFile {@link ArkTsUTFile}
     */
    public ErrorExpectFixPostProcessor(ArkTsUTFile arktsUtFile) {
        super(arktsUtFile);
    }

    @Override
    public void postProcess() {
        LogUtil.info("Started to ErrorExpectFixPostProcessor postprocess");
        processExportDeclaration();
        LogUtil.info("End to ErrorExpectFixPostProcessor postprocess");
    }

    private void processExportDeclaration() {
        // 获取所有it方法
        List<JavaScriptExpressionStatement> itMethodStatements = arktsUtFile.getItMethodStatements();
        for (JavaScriptExpressionStatement itMethodStatement : itMethodStatements) {
            // 当前it方法下所有expression语句
            Collection<JavaScriptExpressionStatement> allExpressionStatement =
                PsiTreeUtil.findChildrenOfType(itMethodStatement, JavaScriptExpressionStatement.class);
            deleteErrorExport(allExpressionStatement);
        }
    }

    private void deleteErrorExport(Collection<JavaScriptExpressionStatement> allExpressionStatement) {
        for (JavaScriptExpressionStatement javaScriptExpressionStatement : allExpressionStatement) {
            String statementText = javaScriptExpressionStatement.getText();
            // Blank statements and statements not starting with `expect(` are never deleted, so
            // `let r = expect(a)` or calls through a wrapper are kept.
            if (StringUtils.isBlank(statementText) ||
                !statementText.startsWith("expect(")) {
                continue;
            }
            // expect语句中没有任何断言方法时删除
            if (assertionList.stream().noneMatch(statementText::contains)) {
                delete(javaScriptExpressionStatement);
            }
        }
    }
}
