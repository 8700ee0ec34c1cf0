/*
 * Kinds of line change that a diff entry can carry.
 */
package com.huawei.snap.chat.inline.diff;

public enum ChangeType {
    DELETED,
    UPDATED,
    ADDED,
    UNMODIFIED
}
