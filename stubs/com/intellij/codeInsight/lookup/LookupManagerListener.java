/* Stand-in for the IntelliJ Platform's LookupManagerListener (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.lookup;

import com.intellij.util.messages.Topic;

/** Told when the active completion popup of a project changes. */
public interface LookupManagerListener {
    Topic<LookupManagerListener> TOPIC = new Topic<>("lookup manager events", LookupManagerListener.class);

    void activeLookupChanged(Lookup oldLookup, Lookup newLookup);
}
