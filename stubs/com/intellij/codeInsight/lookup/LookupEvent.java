/* Stand-in for the IntelliJ Platform's LookupEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.lookup;

/** A change of a completion popup; tells whether it was closed on the user's cancel. */
public class LookupEvent {
    private final Lookup lookup;

    private final boolean canceledExplicitly;

    public LookupEvent(Lookup lookup, boolean canceledExplicitly) {
        this.lookup = lookup;
        this.canceledExplicitly = canceledExplicitly;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public boolean isCanceledExplicitly() {
        return canceledExplicitly;
    }
}
