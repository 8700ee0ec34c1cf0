/* Stand-in for the IDE's list of contents of a tool window. */
package com.intellij.ui.content;

import java.util.ArrayList;
import java.util.List;

public class ContentManager {
    private final List<Content> contents = new ArrayList<>();

    private Content selected;

    public synchronized void addContent(Content content) {
        contents.add(content);
        selected = content;
    }

    public synchronized void removeAllContents(boolean dispose) {
        contents.clear();
        selected = null;
    }

    public synchronized boolean removeContent(Content content, boolean dispose) {
        if (content == selected) {
            selected = null;
        }
        return contents.remove(content);
    }

    public synchronized Content getSelectedContent() {
        return selected;
    }

    public synchronized void setSelectedContent(Content content) {
        selected = content;
    }

    public synchronized Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public synchronized int getContentCount() {
        return contents.size();
    }
}
