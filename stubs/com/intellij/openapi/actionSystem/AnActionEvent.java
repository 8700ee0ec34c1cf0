/* Stand-in for the IntelliJ Platform's AnActionEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import java.awt.event.InputEvent;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext dataContext;

    private final String place;

    private final Presentation presentation;

    private final InputEvent inputEvent;

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place) {
        this(dataContext, presentation, place, null);
    }

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place, InputEvent inputEvent) {
        this.inputEvent = inputEvent;
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    /** The data for the key; fails when the context has none. */
    public <T> T getRequiredData(DataKey<T> key) {
        T data = getData(key);
        if (data == null) {
            throw new IllegalStateException("No data for " + key.getName());
        }
        return data;
    }

    /** The key or mouse event that invoked the action, or null. */
    public InputEvent getInputEvent() {
        return inputEvent;
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public String getPlace() {
        return place;
    }
}
