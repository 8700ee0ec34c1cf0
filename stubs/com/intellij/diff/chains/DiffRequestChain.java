/* Stand-in for the IntelliJ Platform's DiffRequestChain (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.chains;

import java.util.List;

/** The requests a diff window steps through. */
public interface DiffRequestChain {
    List<? extends DiffRequestProducer> getRequests();
}
