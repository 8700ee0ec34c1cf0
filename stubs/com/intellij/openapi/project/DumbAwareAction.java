/* Stand-in for the IDE's action that may run while indexing. */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    protected DumbAwareAction() {
    }

    protected DumbAwareAction(String text) {
        super(text);
    }

    public static DumbAwareAction create(Consumer<? super AnActionEvent> actionPerformed) {
        return new DumbAwareAction() {
            @Override
            public void actionPerformed(AnActionEvent e) {
                actionPerformed.accept(e);
            }
        };
    }
}
