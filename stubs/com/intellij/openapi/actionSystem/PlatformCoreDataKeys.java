/* Stand-in for the IntelliJ Platform's PlatformCoreDataKeys (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;

public class PlatformCoreDataKeys extends CommonDataKeys {
    public static final DataKey<Module> MODULE = DataKey.create("module");
}
