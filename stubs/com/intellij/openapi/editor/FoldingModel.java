/* Stand-in for the IntelliJ Platform's FoldingModel (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.editor;

/** The fold regions of an editor. */
public interface FoldingModel {
    FoldRegion[] getAllFoldRegions();

    /** The collapsed region holding this offset, or null. */
    FoldRegion getCollapsedRegionAtOffset(int offset);

    void runBatchFoldingOperation(Runnable operation);
}
