/* Stand-in for the IDE's choice of thread for an action's update. */
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread {
    EDT, BGT
}
