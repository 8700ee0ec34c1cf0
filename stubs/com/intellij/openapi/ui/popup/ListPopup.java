/* Stand-in for the IntelliJ Platform's ListPopup (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui.popup;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Shows a list popup the host's way: prints each level's items and chooses the item the script's next answer
 * names ("answer TEXT"; "ok" takes the first item, "cancel" closes), going down the levels the steps return.
 */
public class ListPopup {
    private final ListPopupStep<?> step;

    ListPopup(ListPopupStep<?> step) {
        this.step = step;
    }

    public void showInFocusCenter() {
        show(step);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void show(ListPopupStep current) {
        List<Object> values = current.getValues();
        host.Host.print("popup", current.getTitle() + ": " + values.stream()
            .map(value -> current.getTextFor(value)).collect(Collectors.joining(" | ")));
        String answer = host.Dialogs.answer("popup", current.getTitle());
        if ("cancel".equals(answer) || values.isEmpty()) {
            return;
        }
        // Unmatched answers take the first item; the platform waits for a user's pick.
        Object chosen = values.get(0);
        for (Object value : values) {
            if (answer.equals(current.getTextFor(value))) {
                chosen = value;
            }
        }
        PopupStep<?> next = current.onChosen(chosen, true);
        if (next instanceof ListPopupStep) {
            show((ListPopupStep) next);
        } else if (current.getFinalRunnable() != null) {
            current.getFinalRunnable().run();
        }
    }
}
