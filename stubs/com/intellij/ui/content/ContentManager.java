/* Stand-in for the IDE's tool window content manager: the tabs of one tool window and the selected one. */
package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the platform's interface, this stub class keeps a plain list and notifies no content
 * listeners on add, remove or select.
 */
public class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();

    private Content selected;

    public void addContent(Content content) {
        addContent(content, contents.size());
    }

    public void addContent(Content content, int order) {
        contents.add(Math.min(Math.max(order, 0), contents.size()), content);
        if (selected == null) {
            selected = content;
        }
    }

    public boolean removeContent(Content content, boolean dispose) {
        boolean removed = contents.remove(content);
        if (removed && dispose) {
            content.release();
        }
        if (selected == content) {
            selected = contents.isEmpty() ? null : contents.get(0);
        }
        return removed;
    }

    public void removeAllContents(boolean dispose) {
        for (Content content : contents) {
            removeContent(content, dispose);
        }
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    public int getContentCount() {
        return contents.size();
    }

    public void setSelectedContent(Content content) {
        selected = content;
    }

    public Content getSelectedContent() {
        return selected;
    }
}
