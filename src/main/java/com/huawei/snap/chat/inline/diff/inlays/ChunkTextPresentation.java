package com.huawei.snap.chat.inline.diff.inlays;

import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.intellij.openapi.editor.Editor;

import java.awt.Color;
import java.awt.Font;

/**
 * Block of diff text that spans the editor viewport width minus a fixed 230 px margin.
 */
public class ChunkTextPresentation extends TextArrayPresentation {
    /**
     * constructor
     *
     * @param info diff info
     * @param editor editor
     * @param font font
     * @param textColor text color
     * @param backgroundColor bg color
     */
    public ChunkTextPresentation(DiffInfo info, Editor editor, Font font, Color textColor, Color backgroundColor) {
        super(
                info.getLine().split("\n"),
                font,
                editor.getContentComponent(),
                textColor,
                backgroundColor,
                () -> editor.getContentComponent().getParent().getWidth() - 200 - 30,
                editor.getLineHeight(),
                0,
                0.5f);

    }
}
