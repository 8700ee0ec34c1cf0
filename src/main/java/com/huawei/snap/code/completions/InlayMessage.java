/*
 * Carries one inlay to render: its text lines, the editor offset where it goes and its display
 * type. EditorInlayUtil turns each one into a DefaultSpiritEditorInlay.
 */
package com.huawei.snap.code.completions;

import java.util.List;

public class InlayMessage {
    /*
     * inlay text
     * */
    List<String> text;
    /*
     * position offset
     * */
    int index;
    /*
     * inlay type
     * */
    PromptCompletionType type;

    public InlayMessage(List<String> text, int index, PromptCompletionType type) {
        this.text = text;
        this.index = index;
        this.type = type;
    }

    public List<String> getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public PromptCompletionType getType() {
        return type;
    }
}
