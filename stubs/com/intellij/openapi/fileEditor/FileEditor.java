/* Stand-in for the IntelliJ Platform's FileEditor (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditor extends UserDataHolder {
    default VirtualFile getFile() {
        return null;
    }
}
