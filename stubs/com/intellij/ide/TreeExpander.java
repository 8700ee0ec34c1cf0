/* Stand-in for the IDE's expand/collapse-all contract of a tree. */
package com.intellij.ide;

public interface TreeExpander {
    void expandAll();

    boolean canExpand();

    void collapseAll();

    boolean canCollapse();
}
