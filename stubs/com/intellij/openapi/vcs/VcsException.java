/* Stand-in for the IDE's version-control error. */
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
    public VcsException(String message) {
        super(message);
    }

    public VcsException(Throwable cause) {
        super(cause);
    }
}
