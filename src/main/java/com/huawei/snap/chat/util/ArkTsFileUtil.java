/*
 * Derives the path of a Harmony unit-test file next to a source file, from a PSI element and a
 * method or test name.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class ArkTsFileUtil {
    /**
     * 组装harmony UT测试文件url
     * @param element psi元素
     * @param name 方法名或测试用例名
     * @return 测试文件url
     */
    public static String getTestFileUrl(PsiElement element, String name) {
        // A null element, a missing containing file or a file without a virtual file all give "".
        if (element == null) {
            return "";
        }
        PsiFile containingFile = element.getContainingFile();
        if (containingFile == null) {
            return "";
        }
        VirtualFile virtualFile = containingFile.getVirtualFile();
        if (virtualFile != null) {
            String url = virtualFile.getUrl();
            // 去掉"file://"前缀和".ets"
            String path = url.replace("file://", "").replace(".ets", "");
            return String.format("%s_%sTest.ets", path, name);
        }
        return "";
    }
}
