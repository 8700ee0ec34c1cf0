package com.huawei.codemate.localcore.utils;

/**
 * Utility tools for obtaining Psi and PsiFile
 */
public class PsiUtils extends com.huawei.localcore.common.utils.PsiUtils {
}
