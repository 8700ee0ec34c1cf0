/* Stand-in for the IntelliJ Platform's LinearOrderInlayRenderer (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.markup.TextAttributes;

public abstract class LinearOrderInlayRenderer {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** The text effects of the attributes (the core's TextAttributes takes no setters, so a copy). */
        public TextAttributes effectsIn(TextAttributes attributes) {
            return attributes.clone();
        }
    }
}
