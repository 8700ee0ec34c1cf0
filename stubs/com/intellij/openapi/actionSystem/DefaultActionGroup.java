/* Stand-in for the IDE's action group: a list of actions. */
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> actions = new ArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String text, boolean popup) {
        super(text, popup);
    }

    public void add(AnAction action) {
        actions.add(action);
    }

    public void addSeparator() {
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return actions.toArray(new AnAction[0]);
    }
}
