/*
 * Adds a "using namespace testing;" line to the generated test file when none is present, placing
 * it right after the last #include. If any using statement already contains that text, or the file
 * has no include, the file is left unchanged.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCCppUsingStatement;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCIncludeDirective;
import com.jetbrains.cidr.lang.psi.OCPsiFile;

import java.util.Collection;

/// 增加 using namespace testing
public class UsingNamespaceProcessor extends PostProcessor {

    public UsingNamespaceProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        Collection<OCCppUsingStatement> ocCppUsingStatements =
                PsiTreeUtil.findChildrenOfType(llmTestFile, OCCppUsingStatement.class);
        for (OCCppUsingStatement ocCppUsingStatement : ocCppUsingStatements) {
            String usingStatementText = ocCppUsingStatement.getText();
            // A substring check, so a statement such as "using namespace testing::internal;" also
            // counts as present.
            if (usingStatementText.contains("using namespace testing")) {
                return;
            }
        }
        Language language = llmTestFile.getLanguage();
        StringBuilder testing = new StringBuilder();
        testing.append("using namespace testing;");
        // reduce keeps the second of each pair, leaving the last include in document order, or
        // null when there is none.
        OCIncludeDirective includeDirective = PsiTreeUtil.findChildrenOfType(llmTestFile, OCIncludeDirective.class).stream().reduce((first, second) -> second).orElse(null);
        // 如果文件中没有using，则在文件最后一个include后面插入
        if (includeDirective != null) {
            PsiElement usingPsiElement = PsiElementUtil.createPsiElementFromText(project, testing.toString(), language);
            // The element is parsed from text in the test file's language; if parsing yields
            // nothing, no line is added.
            if (usingPsiElement != null) {
                llmTestFile.addAfter(usingPsiElement, includeDirective);
            }
        }
    }
}
