/*
 * Pairs a path with its modification time in milliseconds so that entries can be sorted newest
 * first.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl.glob.strategy;

import java.nio.file.Path;

/**
 * Immutable file entry
 */
final class FileEntry implements Comparable<FileEntry> {
    private final Path path;
    private final long lastModified;

    public FileEntry(Path path, long lastModified) {
        this.path = path;
        this.lastModified = lastModified;
    }

    public Path getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * The arguments are swapped to reverse the natural order. For times 200 and 100, the entry
     * with 200 compares as smaller and sorts first, and equal times compare as 0.
     */
    @Override
    public int compareTo(FileEntry other) {
        // Newest files first (descending order)
        return Long.compare(other.lastModified, this.lastModified);
    }
}
