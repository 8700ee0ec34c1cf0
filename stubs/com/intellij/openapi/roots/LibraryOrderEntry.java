/* Stand-in for the IntelliJ Platform's LibraryOrderEntry (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;

public interface LibraryOrderEntry extends OrderEntry {
    Library getLibrary();

    String getLibraryName();
}
