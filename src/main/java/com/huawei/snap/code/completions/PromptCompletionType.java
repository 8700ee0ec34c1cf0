/*
 * Lists the three inlay placement types used for completion inlays.
 */
package com.huawei.snap.code.completions;

public enum PromptCompletionType {
    INLINE,
    AFTER_LINE_END,
    BLOCK
}
