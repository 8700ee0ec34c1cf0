/* Stand-in for the IntelliJ Platform's LookupEx (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.codeInsight.lookup;

public interface LookupEx extends Lookup {
    void removeLookupListener(LookupListener listener);
}
