/*
 * Flags a project source class that has no test file, marking its name identifier and attaching
 * the quick fix. The visitor applies its cheap filters in order (project file outside libraries,
 * top class named after its file, not anonymous, not skipped, in a source module, has a name
 * identifier) before the test-file lookup. Outside IDEA it returns a visitor that reports nothing.
 */
package com.huawei.utcore.java.plugin.inspection;

import com.huawei.utcore.common.i18n.I18nBundle;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiUtil;
import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * 缺少单元测试用例检查
 *
 */
public class MissingTestcaseInspection extends AbstractBaseJavaLocalInspectionTool {

    /**
     * Defaults to MissingTestcaseFix; setQuickFix lets a subclass or code in the package
     * substitute the fix attached to every registered problem.
     */
    @SuppressWarnings("FieldMayBeFinal")
    private LocalQuickFix quickFix = new MissingTestcaseFix();

    protected void setQuickFix(LocalQuickFix quickFix) {
        this.quickFix = quickFix;
    }

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (holder == null) {
            reportNullArgument(0);
        }
        if (!CommonUtil.isInIdea()) {
            return new JavaElementVisitor() {
            };
        }
        return new JavaElementVisitor() {
            public void visitClass(PsiClass clz) {
                // 先判定非lib类
                if (!PsiClassUtil.isProjectFileExcludeLib(clz)) {
                    return;
                }
                PsiFile containingFile = clz.getContainingFile();
                // E.g. file "Order.java" gives "Order", so only the class named like its file
                // passes; inner and secondary classes of the file are skipped.
                String testClzName = containingFile.getName().replace(".java", "");
                if (!testClzName.equals(clz.getName())) {
                    return;
                }
                // 匿名内部类
                if (clz instanceof PsiAnonymousClass) {
                    return;
                }
                // 跳过无需检查的类
                if (PsiClassUtil.isSkipCheckedClass(clz)) {
                    return;
                }
                // 源代码
                if (!PsiUtil.isPsiElementInSourceModule(clz)) {
                    return;
                }
                // 检查达标才进行缺少测试类的创建
                if (clz.getNameIdentifier() == null) {
                    return;
                }
                if (PsiClassUtil.hasTestFile(clz)) {
                    return;
                }
                String message =
                        I18nBundle.message("ut.unit.test.not.found") + ": " + clz.getName();
                // Registered on the name identifier so the fix can reach the class through its
                // parent.
                holder.registerProblem(clz.getNameIdentifier(), message,
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING, quickFix);
            }
        };
    }

    /**
     * Always throws, and the message always names holder of buildVisitor whatever index is passed.
     */
    private static void reportNullArgument(int index) {
        //noinspection SpellCheckingInspection
        String message =
                String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                        "holder", "com/huawei/utcore/java/plugin/inspection/MissingTestcaseInspection",
                        "buildVisitor");
        throw new IllegalArgumentException(message);
    }
}
