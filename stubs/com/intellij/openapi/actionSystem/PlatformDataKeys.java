/* Stand-in for the IntelliJ Platform's PlatformDataKeys (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.actionSystem;


public class PlatformDataKeys extends PlatformCoreDataKeys {
}
