/* Stand-in for the IntelliJ Platform's StatusText (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

/** The text a component shows when it has nothing else to show. */
public class StatusText {
    private String text = "";

    public StatusText setText(String text) {
        this.text = text;
        return this;
    }

    /** Adds a fragment after the text (the host draws no colours). */
    public StatusText appendText(String fragment, com.intellij.ui.SimpleTextAttributes attributes) {
        this.text = text + fragment;
        return this;
    }

    public String getText() {
        return text;
    }
}
