/*
 * Chooses how to write a file. A path that does not exist yields OVERWRITE without showing a
 * dialog; otherwise a confirmation dialog decides.
 */
package com.huawei.utcore.common.bean;

import com.huawei.utcore.common.ui.OverwriteConfirmDialog;

import java.io.File;

public enum WriteMode {
    OVERWRITE,
    MERGE,
    CREATE,
    CANCEL
    ;

    public static WriteMode writeModeByDialog(String fileName) {
        File file = new File(fileName);
        WriteMode writeMode = OVERWRITE;
        if (file.exists()) {
            OverwriteConfirmDialog dialog = new OverwriteConfirmDialog(
                    file.getName(), OverwriteConfirmDialog.DEFAULT_FUNCTION);
            // Dismissing the dialog gives CANCEL; confirming takes the mode selected in the
            // dialog.
            if (!dialog.showAndGet()) {
                writeMode = CANCEL;
            } else {
                writeMode = dialog.getWriteMode();
            }
        }
        return writeMode;
    }

}
