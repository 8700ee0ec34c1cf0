/* Stand-in for the IntelliJ Platform's CantRunException (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution;

public class CantRunException extends Exception {
    /**
     * Extends Exception here, not ExecutionException as in the platform, so catching
     * ExecutionException misses it.
     */
    public CantRunException(String message) {
        super(message);
    }
}
