/* Stand-in for the IntelliJ Platform's listener of editor color scheme changes (its topic, EditorColorsManager.TOPIC in the IDE, is kept here for the host). */
package com.intellij.openapi.editor.colors;

import com.intellij.util.messages.Topic;

public interface EditorColorsListener {
    Topic<EditorColorsListener> TOPIC = new Topic<>("editor color scheme changes", EditorColorsListener.class);

    void globalSchemeChange(EditorColorsScheme scheme);
}
