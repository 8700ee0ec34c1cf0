/* Stand-in for the IntelliJ Platform's ModuleRootModificationUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;

import java.util.function.Consumer;

public class ModuleRootModificationUtil {
    /** The host's project has no modules: nothing to change. */
    public static void updateModel(Module module, Consumer<? super ModifiableRootModel> task) {
    }
}
