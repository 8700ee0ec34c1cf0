/* Stand-in for the IntelliJ Platform's DiffRequestProducer (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.chains;

/** Gives one request of a diff chain. */
public interface DiffRequestProducer {
    String getName();
}
