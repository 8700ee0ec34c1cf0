/* Stand-in for the IntelliJ Platform's StatusText (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util.ui;

/** The text a component shows when it has nothing else to show. */
public class StatusText {
    private String text = "";

    public StatusText setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }
}
