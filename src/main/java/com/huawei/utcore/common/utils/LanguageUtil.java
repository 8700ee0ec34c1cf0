/*
 * Maps a file to a language name: both getLanguage overloads read the extension of the backing
 * virtual file and pass it to getLanguageFromExt, which looks it up in LanguageMapEnum and
 * otherwise falls back to the extension itself.
 */
package com.huawei.utcore.common.utils;

import com.huawei.utcore.common.bean.LanguageMapEnum;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LanguageUtil {
    /**
     * 根据 virtualFile 的文件后缀名获取语言
     *
     * @return String
     */
    public static String getLanguage(@NotNull VirtualFile virtualFile) {
        return getLanguageFromExt(virtualFile.getExtension());
    }

    /**
     * 根据 psiFile 获取语言，无 virtualFile 时使用 psiFile 的语言显示名
     *
     * @return String
     */
    public static String getLanguage(@NotNull PsiFile psiFile) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        // A PSI file without a virtual file has no extension to read, so its language display name
        // is returned instead.
        if (virtualFile == null) {
            return psiFile.getLanguage().getDisplayName();
        }
        return getLanguageFromExt(virtualFile.getExtension());
    }

    public static String getLanguageFromExt(String fileExt) {
        // Matching is exact and case-sensitive, and the first entry whose extension equals fileExt
        // wins.
        for (LanguageMapEnum lme : LanguageMapEnum.values()) {
            if (lme.getExtension().equals(fileExt)) {
                return lme.getLanguage();
            }
        }
        // With no match, a non-blank extension is lowercased with the root locale (an unmatched
        // "XYZ" comes back as "xyz"); null or blank input is returned unchanged.
        if (StringUtils.isNotBlank(fileExt)) {
            fileExt = fileExt.toLowerCase(Locale.ROOT);
        }
        return fileExt;
    }
}
