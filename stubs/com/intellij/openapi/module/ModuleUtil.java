/* Stand-in for the IntelliJ Platform's ModuleUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.module;

/** Same lookups as ModuleUtilCore, on the host project's modules. */
public class ModuleUtil extends ModuleUtilCore {
}
