/* Stand-in for the IntelliJ Platform's VcsException (not in the kotlin-compiler jar). */
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
    public VcsException(String message) {
        super(message);
    }

    public VcsException(Throwable cause) {
        super(cause);
    }
}
