/* Stand-in for the IntelliJ Platform's ActionPromoter (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import java.util.List;

/** Registered as the actionPromoter extension: picks which of several actions bound to one shortcut run first. */
public interface ActionPromoter {
    /** The actions to run first, or null to keep the order. */
    default List<AnAction> promote(List<? extends AnAction> actions, DataContext context) {
        return null;
    }
}
