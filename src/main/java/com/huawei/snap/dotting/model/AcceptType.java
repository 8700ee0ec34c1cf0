package com.huawei.snap.dotting.model;

/**
 * How generated content was taken over by the user; the name is sent as the accept type.
 */
public enum AcceptType {
    /**
     * The constant name is what gets sent, so renaming a constant changes the reported accept
     * type.
     */
    INSERT,

    EXECUTE,

    INLINE_EDIT_ACCEPT,

    INLINE_EDIT_REJECT,

    EDIT_SUGGESTION_ACCEPT,

    CODE_REWRITE_ACCEPT
}
