/*
 * Gathers method dependencies and method templates for mocking in two sets, filled through the add
 * methods and read back as the live sets.
 */
package com.huawei.utcore.go.agent.model.ast;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

/**
 * Mock所需的上下文资料
 */
@Data
public class GoMockContext {
    private Set<String> mockedMehtodDependency = new HashSet<>();
    private Set<String> mockedMehtodTemplate = new HashSet<>();

    /**
     * Null or empty input is dropped; a repeated string is kept once, since the set ignores
     * duplicates.
     */
    public void addMethodDependency(String methodDependency) {
        if (methodDependency == null || methodDependency.isEmpty()) {
            return;
        }
        this.mockedMehtodDependency.add(methodDependency);
    }

    /**
     * Filters input the same way as for dependencies.
     */
    public void addMethodTemplate(String methodTemplate) {
        if (methodTemplate == null || methodTemplate.isEmpty()) {
            return;
        }
        this.mockedMehtodTemplate.add(methodTemplate);
    }

    /**
     * Returns the field itself, so changes made by the caller alter this context.
     */
    public Set<String> getMethodDependency() {
        return this.mockedMehtodDependency;
    }

    public Set<String> getMethodTemplate() {
        return this.mockedMehtodTemplate;
    }

    @Override
    public String toString() {
        return "GoMockContext{" +
            "mockedMehtodDependency=" + mockedMehtodDependency +
            ", mockedMehtodTemplate=" + mockedMehtodTemplate +
            '}';
    }
}
