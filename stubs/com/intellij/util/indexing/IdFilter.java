/* Stand-in for the IDE's filter of indexed file ids (the host keeps no index). */
package com.intellij.util.indexing;

public abstract class IdFilter {
    public abstract boolean containsFileId(int id);
}
