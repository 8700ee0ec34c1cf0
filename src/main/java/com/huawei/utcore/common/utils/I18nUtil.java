package com.huawei.utcore.common.utils;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Get language
 *
 */
public class I18nUtil {
    /**
     * Defaults to English; held atomically so a change from one thread is seen by readers on
     * others.
     */
    private static final AtomicReference<Locale> LANGUAGE = new AtomicReference<>(Locale.ENGLISH);

    /**
     * Set ut language
     *
     * @param locale language
     */
    public static void setUtLanguage(Locale locale) {
        LANGUAGE.set(locale);
    }

    /**
     * Whether the current environment is in Chinese language
     *
     * @return language: Chinese(true) English(false)
     */
    public static boolean isChineseLang() {
        // For these plugin builds only the set language counts, and only Locale.CHINESE gives
        // true.
        if (PluginInfoUtils.isCodeMateOrSnap()) {
            return LANGUAGE.get().equals(Locale.CHINESE);
        }
        if (PluginInfoUtils.isUTBot()) {
            return true;
        }

        /*
         * Get ide language
         * obtain IDE language by FileMenu name: "File" is English, and "文件" is Chinese
         */
        AnAction fileMenuGroup = ActionManager.getInstance().getAction("FileMenu");
        // Without the File menu action the language cannot be told, so English is assumed.
        if (fileMenuGroup == null) {
            return false;
        }
        String text = fileMenuGroup.getTemplatePresentation().getText();
        return text != null && text.contains("文件");
    }

}
