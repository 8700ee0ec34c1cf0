/*
 * Holds one process-wide on/off flag in a static field; it stays false until setEnable is called.
 */
package com.huawei.codemate.localcore.extension;

public class PromptMasterLocalService {
    private static boolean enable = false;

    public static boolean isEnable() {
        return enable;
    }

    public static void setEnable(boolean enable) {
        PromptMasterLocalService.enable = enable;
    }
}
