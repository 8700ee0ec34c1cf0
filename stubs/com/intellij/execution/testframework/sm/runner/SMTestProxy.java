/* Stand-in for the IntelliJ Platform's SMTestProxy (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.execution.testframework.stacktrace.DiffHyperlink;

import java.util.ArrayList;
import java.util.List;

/** A node of a test run's result tree: the root, a test class or a test method with its outcome. */
public class SMTestProxy {
    private final String name;

    private final List<SMTestProxy> children = new ArrayList<>();

    private SMTestProxy parent;

    /**
     * A new node counts as passed here; the platform's starts as not run.
     */
    private TestStateInfo.Magnitude magnitude = TestStateInfo.Magnitude.PASSED_INDEX;

    private String errorMessage;

    private String stacktrace;

    private DiffHyperlink diffViewerProvider;

    public SMTestProxy(String name) {
        this.name = name;
    }

    public void addChild(SMTestProxy child) {
        child.parent = this;
        children.add(child);
    }

    public void setOutcome(TestStateInfo.Magnitude magnitude, String errorMessage, String stacktrace,
        DiffHyperlink diff) {
        this.magnitude = magnitude;
        this.errorMessage = errorMessage;
        this.stacktrace = stacktrace;
        this.diffViewerProvider = diff;
    }

    public String getName() {
        return name;
    }

    public List<? extends SMTestProxy> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public SMTestProxy getRoot() {
        SMTestProxy node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    public TestStateInfo.Magnitude getMagnitudeInfo() {
        return magnitude;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public DiffHyperlink getDiffViewerProvider() {
        return diffViewerProvider;
    }
}
