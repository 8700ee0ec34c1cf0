/* Stand-in for the IntelliJ Platform's vcs Change (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vfs.VirtualFile;

/** A file changed in the working tree: its content before (null when added) and after (null when deleted). */
public class Change {
    private final ContentRevision beforeRevision;

    private final ContentRevision afterRevision;

    private final FileStatus fileStatus;

    private final VirtualFile file;

    public Change(ContentRevision beforeRevision, ContentRevision afterRevision, FileStatus fileStatus,
        VirtualFile file) {
        this.beforeRevision = beforeRevision;
        this.afterRevision = afterRevision;
        this.fileStatus = fileStatus;
        this.file = file;
    }

    public ContentRevision getBeforeRevision() {
        return beforeRevision;
    }

    public ContentRevision getAfterRevision() {
        return afterRevision;
    }

    public FileStatus getFileStatus() {
        return fileStatus;
    }

    /** The file after the change, or null for a deletion. */
    public VirtualFile getVirtualFile() {
        return afterRevision == null ? null : file;
    }
}
