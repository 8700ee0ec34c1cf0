/* Stand-in for the IDE's factory of diff contents. */
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;

public class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    public DiffContent create(String text) {
        return () -> text;
    }
}
