/* Stand-in for the IntelliJ Platform's BaseListPopupStep (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list popup level over fixed values; the texts are the values' strings unless a subclass says otherwise. */
public class BaseListPopupStep<T> implements ListPopupStep<T> {
    private final String title;

    private final List<T> values;

    private Runnable finalRunnable;

    public BaseListPopupStep(String title, T[] values) {
        this(title, Arrays.asList(values));
    }

    public BaseListPopupStep(String title, List<? extends T> values) {
        this.title = title;
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public List<T> getValues() {
        return values;
    }

    @Override
    public String getTextFor(T value) {
        return String.valueOf(value);
    }

    @Override
    public PopupStep<?> onChosen(T selectedValue, boolean finalChoice) {
        return FINAL_CHOICE;
    }

    /**
     * Runs the action once the popup has closed.
     *
     * @param runnable action
     * @return the final choice
     */
    public PopupStep<?> doFinalStep(Runnable runnable) {
        this.finalRunnable = runnable;
        return FINAL_CHOICE;
    }

    @Override
    public Runnable getFinalRunnable() {
        return finalRunnable;
    }
}
