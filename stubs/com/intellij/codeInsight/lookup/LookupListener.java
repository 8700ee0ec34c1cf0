/* Stand-in for the IntelliJ Platform's LookupListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.lookup;

public interface LookupListener {
    default void lookupShown(LookupEvent event) {
    }

    /** False vetoes the choice. */
    default boolean beforeItemSelected(LookupEvent event) {
        return true;
    }

    default void itemSelected(LookupEvent event) {
    }

    default void lookupCanceled(LookupEvent event) {
    }

    default void currentItemChanged(LookupEvent event) {
    }

    default void uiRefreshed() {
    }

    default void focusDegreeChanged() {
    }
}
