package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.java.agent.bean.CompileProblems;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.intellij.psi.PsiFile;

import java.util.List;

/**
 * Thin facade over CompileUtil; both methods return compile errors for one source file in the
 * UTErrorMsg form.
 */
public class BuildUtil {

    /**
     * get compile errors
     * @param sourceFile source file
     * @return compile errors
     */
    public static List<UTErrorMsg> getErrors(PsiFile sourceFile) {
        return CompileUtil.getErrors(sourceFile);
    }

    /**
     * get compile errors
     * @param sourceFile source file
     * @return compile errors
     */
    public static List<UTErrorMsg> getErrorsV2(PsiFile sourceFile) {
        // Collects structured problems first and then converts them, rather than taking
        // CompileUtil.getErrors directly.
        List<CompileProblems> problems = CompileUtil.getProblems(sourceFile);
        return CompileUtil.CompileProblems2UTErrorMsg(problems);
    }


    /**
     * get compile errors as text, one problem per line; "" when the file compiles
     * @param sourceFile source file
     * @return compile error text
     */
    public static String getErrorMsg(PsiFile sourceFile) {
        return CompileUtil.buildProblems(CompileUtil.getProblems(sourceFile));
    }
}
