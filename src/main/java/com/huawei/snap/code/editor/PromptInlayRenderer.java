package com.huawei.snap.code.editor;

import com.huawei.snap.code.completions.PromptCompletionType;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Defines that the suggested tips of code completion should be rendered for display
 * on the code editor as inlays.
 */
public interface PromptInlayRenderer extends EditorCustomElementRenderer {
    /**
     * Lines of suggested text to render; never null, but the list itself may be empty.
     */
    @NotNull
    List<String> getContentLines();

    @NotNull
    PromptCompletionType getType();

    /**
     * The inlay this renderer is attached to; callers expect it to be set once the inlay exists.
     */
    @NotNull
    Inlay<PromptInlayRenderer> getInlay();
}
