/* Stand-in for the IntelliJ Platform's ParametersList (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParametersList {
    private final List<String> parameters = new ArrayList<>();

    public void add(String parameter) {
        parameters.add(parameter);
    }

    public void addAll(String... values) {
        parameters.addAll(Arrays.asList(values));
    }

    public void clearAll() {
        parameters.clear();
    }

    public List<String> getParameters() {
        return new ArrayList<>(parameters);
    }

    public List<String> getList() {
        return getParameters();
    }
}
