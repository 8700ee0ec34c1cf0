/* Stand-in for the IntelliJ Platform's ChainDiffVirtualFile (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff.editor;

import com.intellij.diff.chains.DiffRequestChain;
import com.intellij.testFramework.LightVirtualFile;

/** The file a diff window is opened on. */
public class ChainDiffVirtualFile extends LightVirtualFile {
    private final DiffRequestChain chain;

    public ChainDiffVirtualFile(DiffRequestChain chain, String name) {
        super(name);
        this.chain = chain;
    }

    public DiffRequestChain getChain() {
        return chain;
    }
}
