/*
 * Creates the platform's PresentationFactory for an editor through reflection rather than a direct
 * constructor call.
 */
package com.huawei.snap.chat.inline.diff.inlays;

import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.openapi.editor.Editor;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresentationsFactory {
    private static final Logger log = LoggerFactory.getLogger(PresentationsFactory.class);

    /**
     * withEditor
     * <p>
     *
     * @param editor editor
     * @return PresentationFactory
     */
    public static PresentationFactory withEditor(Editor editor) {
        PresentationFactory instance = null;
        try {
            // Takes the first public constructor reported, whose order the reflection API leaves
            // unspecified, and calls it with the editor alone; any failure, such as a mismatched
            // parameter list, is logged and leaves the result null.
            Optional<Constructor<?>> maybeFactory = Arrays
                    .stream(PresentationFactory.class.getConstructors())
                    .findFirst();
            if (maybeFactory.isPresent()) {
                instance = (PresentationFactory) maybeFactory.get().newInstance(editor);
            }
        } catch (Exception e) {
            log.error("e->", e);
        }
        return instance;
    }
}
