/* Stand-in for the IntelliJ Platform's PathChooserDialog (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.util.List;

/** A file chooser; the callback gets the chosen files and is not called when the user cancels. */
public interface PathChooserDialog {
    void choose(VirtualFile toSelect, Consumer<? super List<VirtualFile>> callback);
}
