/* Stand-in for the IntelliJ Platform's DumbProgressIndicator (not in the kotlin-compiler jar). */
package com.intellij.openapi.progress;

/** A progress indicator that shows nothing and is never cancelled. */
public class DumbProgressIndicator extends EmptyProgressIndicator {
    public static final DumbProgressIndicator INSTANCE = new DumbProgressIndicator();
}
