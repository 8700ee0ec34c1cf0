/* Stand-in for the IntelliJ Platform's AnActionEvent (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext dataContext;

    private final String place;

    private final Presentation presentation;

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place) {
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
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
