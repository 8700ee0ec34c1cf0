package com.huawei.localcore.common.util;

import com.huawei.localcore.common.model.LanguageMapEnum;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Language of a file extension.
 */
public final class LanguageMapUtil {
    private LanguageMapUtil() {
    }

    /**
     * Language of a file extension ("java" for "java", "cpp" for "h", ...).
     *
     * @param ext extension without the dot
     * @return language, empty when the extension maps to none
     */
    public static String getLanguageFromExt(String ext) {
        // Null, empty and whitespace-only input give "".
        if (StringUtils.isBlank(ext)) {
            return StringUtils.EMPTY;
        }
        // The ROOT locale makes "JAVA" lower-case to "java" under any default locale.
        String lower = ext.toLowerCase(Locale.ROOT);
        // Only exact matches count, so an extension passed with its dot matches nothing. If two
        // constants share an extension, the first declared wins.
        return Arrays.stream(LanguageMapEnum.values())
            .filter(item -> item.getExtension().equals(lower))
            .map(LanguageMapEnum::getLanguage)
            .findFirst()
            .orElse(StringUtils.EMPTY);
    }
}
