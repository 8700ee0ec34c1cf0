/*
 * Variant of the add-file action in which a file qualifies only if
 * PluginInfoUtils.isDevEcoVersion() is also true.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.vfs.VirtualFile;

public class AddFileToChatForHarmonyAction extends AddFileToChatAction {

    @Override
    boolean isSupport(VirtualFile virtualFile) {
        return virtualFile != null && !virtualFile.isDirectory() && PluginInfoUtils.isDevEcoVersion();
    }
}
