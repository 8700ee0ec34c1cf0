/*
 * Sets the package name of testFile to that of srcFile. A private routine also moves a top-level
 * block comment that lies between the package statement and the test class to the very start of
 * the file. findCopyrightComment picks that comment, and moveCopyrightToTop copies it, deletes it
 * and reinserts the copy.
 */
package com.huawei.utcore.java.postprocess;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.CommonPsiUtil;
import com.intellij.lang.ASTFactory;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

/**
 * 将测试类的package结构路径与源文件保持一致
 *
 */
public class PackageProcessor extends PostProcessor {

    public PackageProcessor(PsiClass srcClass, PsiMethod sourceMethod, PsiClass llmTestClass, PsiClass saTestClass,
                            TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum) {
        super(srcClass, sourceMethod, llmTestClass, saTestClass, testFrameworkEnum, mockFrameworkEnum);
    }

    @Override
    public void postProcess() {
        testFile.setPackageName(srcFile.getPackageName());
    }

    /**
     * 将版权注释移动至文件开头
     */
    @SuppressWarnings("all")
    private void moveCopyrightToTop() {
        final PsiComment copyrightComment = findCopyrightComment();
        if (copyrightComment == null) {
            return;
        }
        final PsiElement firstChild = testFile.getFirstChild();
        if (firstChild == null) {
            return;
        }

        if (copyrightComment.equals(firstChild)) {
            return;
        }
        // The copy is taken before delete so there is still an element to insert once the original
        // leaves the tree.
        final PsiElement copy = copyrightComment.copy();
        copyrightComment.delete();
        testFile.addBefore(copy, firstChild);
        // Two newlines go before the package statement, which exists here because a comment is
        // only found when a package statement is present.
        final PsiElement blankLines = ASTFactory.whitespace("\n\n").getPsi();
        testFile.addBefore(blankLines, testFile.getPackageStatement());
    }

    private PsiComment findCopyrightComment() {
        return PsiTreeUtil
                .findChildrenOfType(testFile, PsiComment.class)
                .stream()
                .filter(comment -> {
                    if (!(comment.getParent() instanceof PsiFile)) {
                        return false;
                    }
                    if (comment.getTokenType() != JavaTokenType.C_STYLE_COMMENT) {
                        return false;
                    }
                    if (testFile.getPackageStatement() == null) {
                        return false;
                    }
                    return CommonPsiUtil.getStartLineNum(comment) >= CommonPsiUtil.getEndLineNum(testFile.getPackageStatement())
                            && CommonPsiUtil.getStartLineNum(testClass) > CommonPsiUtil.getStartLineNum(comment);
                }).findFirst().orElse(null);
    }
}
