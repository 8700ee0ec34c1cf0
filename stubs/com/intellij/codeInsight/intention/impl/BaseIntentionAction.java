/* Stand-in for the IntelliJ Platform's BaseIntentionAction (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;

/** An intention whose text can be set; it is the family name until then. */
public abstract class BaseIntentionAction implements IntentionAction {
    private String text;

    @Override
    public String getText() {
        return text == null ? getFamilyName() : text;
    }

    protected void setText(String text) {
        this.text = text;
    }
}
