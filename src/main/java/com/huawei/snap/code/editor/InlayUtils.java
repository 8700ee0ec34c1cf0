/*
 * Static factories for the InlayProperties used when adding completion inlays; all three methods
 * return the same settings, attached to the preceding text, shown below rather than above, with a
 * priority derived from number.
 */
package com.huawei.snap.code.editor;

import com.intellij.openapi.editor.InlayProperties;

/**
 * Using static factory methods to create to-be-rendered Inlay-related data.
 */
class InlayUtils {
    /**
     * Priority is Integer.MAX_VALUE minus number, so 0 gives MAX_VALUE and 2 gives MAX_VALUE-2; a
     * negative number overflows and wraps to a very low value.
     */
    static InlayProperties createInlineProperties(int number) {
        return new InlayProperties()
                .relatesToPrecedingText(true).showAbove(false).priority(Integer.MAX_VALUE - number);
    }

    static InlayProperties createAfterLineEndProperties(int number) {
        return new InlayProperties()
                .relatesToPrecedingText(true).showAbove(false).priority(Integer.MAX_VALUE - number);
    }

    static InlayProperties createBlockProperties(int number) {
        return new InlayProperties()
                .relatesToPrecedingText(true).showAbove(false).priority(Integer.MAX_VALUE - number);
    }
}
