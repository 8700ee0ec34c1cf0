package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;

import java.util.Locale;

/**
 * Languages of the plug-in: the display language (setting langSwitchFlag: 0 follows the IDE, 1 Chinese, 2 English)
 * and the answer language of the chat (setting chatLangSwitchFlag, a ChatLangOptions locale).
 */
public final class I18nUtil {
    private static final String ZH = "zh";

    private static final String EN = "en";

    private static final int LANG_CHINESE = 1;

    private static final int LANG_ENGLISH = 2;

    private I18nUtil() {
    }

    /**
     * The IDE's locale.
     */
    public static Locale getIDELocale() {
        return Locale.getDefault();
    }

    private static boolean isIdeChinese() {
        // Only the language part is compared, so zh_CN and zh_TW both count as Chinese.
        return ZH.equals(getIDELocale().getLanguage());
    }

    /**
     * Display language of the plug-in: "zh" or "en".
     */
    public static String getLocaleLanguage() {
        // Any flag other than 1 or 2, including 0, follows the IDE's locale.
        int flag = CodeElfPersistentState.getInstance().langSwitchFlag;
        if (flag == LANG_CHINESE) {
            return ZH;
        }
        if (flag == LANG_ENGLISH) {
            return EN;
        }
        return isIdeChinese() ? ZH : EN;
    }

    public static boolean isChineseLang() {
        return ZH.equals(getLocaleLanguage());
    }

    /**
     * Value of the X-Language header of requests to the service.
     */
    public static String getXLanguage() {
        // This follows the display language, not the chat's answer language.
        return isChineseLang() ? "zh-cn" : "en-us";
    }

    /**
     * The chat's answer language as a ChatLangOptions locale; "auto" follows the display language.
     */
    public static String getPreferredLanguage(String chatLangSwitchFlag) {
        // A null setting counts as auto.
        ChatLangOptions option = chatLangSwitchFlag == null ? ChatLangOptions.AUTO
            : ChatLangOptions.fromLocale(chatLangSwitchFlag);
        if (option == ChatLangOptions.AUTO) {
            return isChineseLang() ? ChatLangOptions.CHINESE.getLocale() : ChatLangOptions.ENGLISH.getLocale();
        }
        return option.getLocale();
    }

    /**
     * Language of the chat's own texts: "zh" when the answers are in Chinese, otherwise "en".
     */
    public static String getChatLanguage() {
        String preferred = getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);
        // Any answer language other than Chinese gives "en".
        return ChatLangOptions.CHINESE.getLocale().equals(preferred) ? ZH : EN;
    }

    /**
     * Display language handed to the kernel.
     */
    public static String getKernelLanguage() {
        // This is the same value as X-Language, so it follows the display language, not the answer
        // language.
        return getXLanguage();
    }

    /**
     * Answer language handed to the kernel for its model requests.
     */
    public static String getKernelLlmLanguage() {
        return getPreferredLanguage(CodeElfPersistentState.getInstance().chatLangSwitchFlag);
    }
}
