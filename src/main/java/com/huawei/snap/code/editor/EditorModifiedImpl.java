/*
 * Editor-modification hook whose isAgreeDialog check always returns true, whatever the editor,
 * trigger point or flags passed.
 */
package com.huawei.snap.code.editor;

import com.huawei.codeelf.common.TriggerPoint;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public class EditorModifiedImpl {

    public static boolean isAgreeDialog(@NotNull Editor editor, TriggerPoint point, boolean force, boolean refresh,
                                        boolean proactivelyTrigger, boolean whetherAccept) {
        return true;
    }

}
