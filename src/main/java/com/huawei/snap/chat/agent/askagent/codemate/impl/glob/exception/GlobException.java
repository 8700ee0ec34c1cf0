/*
 * Marks failures of a glob search and adds no state of its own, so the error type, cause and user
 * message all come from SearchException.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.exception;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;

/**
 * Glob operation exception
 */
public class GlobException extends SearchException {
    private static final long serialVersionUID = 4228585675842829198L;

    public GlobException(ToolErrorType errorType, String message, Throwable cause) {
        super(errorType, message, cause);
    }

    public GlobException(ToolErrorType errorType, String message) {
        super(errorType, message);
    }
}
