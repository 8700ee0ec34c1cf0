/*
 * Maps an editor request to a language name by passing the request's file to LanguageMapUtil.
 */
package com.huawei.snap.code.util;

import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.snap.code.completions.EditorRequest;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑器请求工具类
 */
public class EditorRequestUtil {
    public static String getLanguage(@NotNull EditorRequest editorRequest) {
        return LanguageMapUtil.getLanguage(editorRequest.getFile());
    }
}
