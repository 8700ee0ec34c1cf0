/* Stand-in for the IntelliJ Platform's IdeActions (not in the kotlin-compiler jar): only the action ids the plug-in names. */
package com.intellij.openapi.actionSystem;

public interface IdeActions {
    String ACTION_EDITOR_ENTER = "EditorEnter";

    String ACTION_EDITOR_NEXT_WORD = "EditorNextWord";

    String ACTION_EDITOR_CHOOSE_LOOKUP_ITEM_REPLACE = "EditorChooseLookupItemReplace";

    String ACTION_SHOW_INTENTION_ACTIONS = "ShowIntentionActions";
}
