/* Stand-in for the IntelliJ Platform's ProcessOutputTypes (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessOutputTypes {
    Key<Object> STDOUT = Key.create("stdout");

    Key<Object> STDERR = Key.create("stderr");
}
