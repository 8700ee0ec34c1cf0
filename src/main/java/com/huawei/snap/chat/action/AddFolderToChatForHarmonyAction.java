/*
 * Folder variant that qualifies a directory only with a non-blank relative path and
 * PluginInfoUtils.isDevEcoVersion() true; the adding behaviour is inherited unchanged.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;

public class AddFolderToChatForHarmonyAction extends AddFolderToChatAction{

    @Override
    boolean isSupport(VirtualFile virtualFile) {
        return virtualFile != null && virtualFile.isDirectory()
                && StringUtils.isNotBlank(FileUtil.getRelativeFilePath(virtualFile, project))
                && PluginInfoUtils.isDevEcoVersion();
    }
}
