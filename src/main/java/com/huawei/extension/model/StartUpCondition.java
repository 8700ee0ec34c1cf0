package com.huawei.extension.model;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

/**
 * What an extension jar gets when it starts up or is disposed: the project and its disposables.
 */
public class StartUpCondition {
    private Project project;

    /**
     * Both disposables are only carried here. Nothing in this class registers one under the other,
     * and either may be null until set.
     */
    private Disposable disposable;

    private Disposable parentDisposable;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
    }

    public Disposable getParentDisposable() {
        return parentDisposable;
    }

    public void setParentDisposable(Disposable parentDisposable) {
        this.parentDisposable = parentDisposable;
    }
}
