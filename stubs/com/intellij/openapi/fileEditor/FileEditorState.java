/* Stand-in for the IntelliJ Platform's FileEditorState (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.fileEditor;

/** The restorable state of an editor tab (caret, scroll, zoom, ...). */
public interface FileEditorState {
    FileEditorState INSTANCE = (otherState, level) -> true;

    boolean canBeMergedWith(FileEditorState otherState, FileEditorStateLevel level);
}
