/* Stand-in for the IntelliJ Platform's save-file dialog: the chosen file, or null when the user cancels. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.nio.file.Path;

public interface FileSaverDialog {
    VirtualFileWrapper save(Path baseDir, String filename);

    VirtualFileWrapper save(String filename);
}
