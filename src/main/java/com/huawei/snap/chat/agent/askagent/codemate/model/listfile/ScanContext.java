/*
 * Carries the scan flags for one directory: whether it is the requested target, whether it lies
 * under a dot-named directory, and the base path. The derivation methods build new instances and
 * leave the receiver unchanged.
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.listfile;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScanContext {
    public boolean isTarget;
    public boolean insideHidden;
    public Path base;

    public static ScanContext forRoot(VirtualFile root) {
        // A root is always the target; one whose name starts with a dot is also inside a hidden tree.
        boolean hidden = root.getName().startsWith(".");
        return new ScanContext(true, hidden, Paths.get(root.getPath()));
    }

    /**
     * The root's name is not checked here, so a non-target context always starts outside a hidden
     * tree.
     */
    public static ScanContext nonTarget(VirtualFile root) {
        return new ScanContext(false, false, Paths.get(root.getPath()));
    }

    /**
     * A subdirectory is never the target, but it inherits the hidden flag and the base path.
     */
    public ScanContext asSubDir() {
        return new ScanContext(false, this.insideHidden, this.base);
    }

    public ScanContext withInsideHidden(boolean inside) {
        return new ScanContext(this.isTarget, inside, this.base);
    }
}
