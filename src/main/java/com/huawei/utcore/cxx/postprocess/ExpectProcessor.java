/*
 * Rewrites gtest assertion macro names in the generated test. The first pass changes a comparison
 * macro whose text contains EQ into EXPECT_FLOAT_EQ or EXPECT_DOUBLE_EQ when the leading token of
 * its first argument, or else its second, has a float or double element type. The second pass
 * changes names containing ASSERT_ into their EXPECT form. Replacement elements are parsed from
 * text in the file's own language.
 */
package com.huawei.utcore.cxx.postprocess;

import com.huawei.utcore.cxx.utils.PsiElementUtil;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCMacroCallArgument;
import com.jetbrains.cidr.lang.psi.OCPsiFile;
import com.jetbrains.cidr.lang.psi.OCReferenceElement;

import java.util.Collection;

/**
 * EXPECT宏类型区分
 */
public class ExpectProcessor extends PostProcessor {
    private static final String EQ = "EQ";
    private static final String ASSERT = "ASSERT_";
    private static final String EXPECT = "EXPECT";
    private static final String FLOAT = "FLOAT";
    private static final String EXPECT_FLOAT_EQ = "EXPECT_FLOAT_EQ";
    private static final String DOUBLE = "DOUBLE";
    private static final String EXPECT_DOUBLE_EQ = "EXPECT_DOUBLE_EQ";

    /**
     * 构造方法
     *
     * @param srcMethod   被测方法
     * @param llmTestFile 测试类文件
     */
    public ExpectProcessor(OCFunctionDefinition srcMethod, OCPsiFile llmTestFile) {
        super(srcMethod, llmTestFile);
    }

    @Override
    protected void postProcess() {
        // The collection is gathered once, before any replacement, so elements created during the
        // passes are not in it.
        Collection<OCReferenceElement> ocReferenceElements = PsiTreeUtil.findChildrenOfType(llmTestFile,
            OCReferenceElement.class);
        Language language = llmTestFile.getLanguage();
        if (!ocReferenceElements.isEmpty()) {
            processMacroCalls(ocReferenceElements, language);
        }
    }

    private void processMacroCalls(Collection<OCReferenceElement> ocReferenceElements, Language language) {
        for (OCReferenceElement ocReferenceElement : ocReferenceElements) {
            String elementName = ocReferenceElement.getText();
            // Any name containing EQ qualifies, including NE-free names such as ASSERT_EQ or
            // EXPECT_EQ.
            if (elementName.contains(EQ)) {
                // The first argument is the next OCMacroCallArgument sibling; without one the name
                // is left alone.
                OCMacroCallArgument firstArgument = PsiTreeUtil
                    .getNextSiblingOfType(ocReferenceElement, OCMacroCallArgument.class);
                if (firstArgument == null) {
                    continue;
                }
                replaceFloatOrDoubleElement(language, ocReferenceElement, firstArgument);
            }
        }
        for (OCReferenceElement ocReferenceElement : ocReferenceElements) {
            // Elements replaced in the first pass are no longer valid and are skipped. For
            // example, ASSERT_EQ(1.5f, x) that became EXPECT_FLOAT_EQ is not touched again.
            if (!ocReferenceElement.isValid()) {
                continue;
            }
            String ocReferenceElementText = ocReferenceElement.getText();
            if (ocReferenceElementText.contains(ASSERT)) {
                // Cuts at the first underscore. ASSERT_TRUE gives "_TRUE", which becomes
                // EXPECT_TRUE.
                int index = ocReferenceElementText.indexOf("_");
                String substring = ocReferenceElementText.substring(index);
                PsiElement expectPsiElement = PsiElementUtil.createPsiElementFromText(project, EXPECT + substring,
                    language);
                if (expectPsiElement != null) {
                    ocReferenceElement.replace(expectPsiElement);
                }
            }
        }
    }

    private void replaceFloatOrDoubleElement(Language language, OCReferenceElement ocReferenceElement,
                                             OCMacroCallArgument firstArgument) {
        // Only the deepest first leaf is checked, which is the first token of the argument.
        PsiElement deepestFirst = PsiTreeUtil.getDeepestFirst(firstArgument);
        IElementType elementTypeFirst = deepestFirst.getNode().getElementType();
        boolean handleFloat = handleFloat(ocReferenceElement, elementTypeFirst, language);
        // The second argument is tried only when the first gave neither a float nor a double type.
        if (!handleFloat) {
            OCMacroCallArgument secondArgument = PsiTreeUtil
                .getNextSiblingOfType(firstArgument, OCMacroCallArgument.class);
            if (secondArgument != null) {
                PsiElement deepestSecond = PsiTreeUtil.getDeepestFirst(secondArgument);
                IElementType elementTypeSecond = deepestSecond.getNode().getElementType();
                handleFloat(ocReferenceElement, elementTypeSecond, language);
            }
        }
    }

    /**
     * Returns true whenever the type name contains FLOAT or DOUBLE, even if the replacement
     * element could not be created. The second argument is then not examined.
     */
    private boolean handleFloat(OCReferenceElement ocReferenceElement,
                                IElementType elementType, Language language) {
        if (elementType.toString().contains(FLOAT)) {
            PsiElement expectFloatPsiElement = PsiElementUtil.createPsiElementFromText(project, EXPECT_FLOAT_EQ,
                language);
            if (expectFloatPsiElement != null) {
                ocReferenceElement.replace(expectFloatPsiElement);
            }
        } else if (elementType.toString().contains(DOUBLE)) {
            PsiElement expectFloatPsiElement = PsiElementUtil.createPsiElementFromText(project, EXPECT_DOUBLE_EQ,
                language);
            if (expectFloatPsiElement != null) {
                ocReferenceElement.replace(expectFloatPsiElement);
            }
        } else {
            // Any other element type leaves the macro name unchanged.
            return false;
        }
        return true;
    }
}
