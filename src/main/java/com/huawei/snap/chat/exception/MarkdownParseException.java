package com.huawei.snap.chat.exception;

/**
 * Thrown when a markdown text cannot be parsed.
 */
public class MarkdownParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller must catch it or declare it.
     */
    public MarkdownParseException(String message) {
        super(message);
    }
}
