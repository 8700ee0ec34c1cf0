/* Stand-in for the IntelliJ Platform's TestModuleProperties (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

/** Host modules hold their own tests, so no module names another as its production module. */
public class TestModuleProperties {
    private static final TestModuleProperties NONE = new TestModuleProperties();

    public static TestModuleProperties getInstance(Module module) {
        return NONE;
    }

    public Module getProductionModule() {
        return null;
    }
}
