/* Stand-in for the IntelliJ Platform's UpdateInBackground (not in the kotlin-compiler jar): a marker. */
package com.intellij.openapi.actionSystem;

public interface UpdateInBackground {
}
