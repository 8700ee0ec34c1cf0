/* Stand-in for the IntelliJ Platform's JarFileSystem (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.vfs;

/** The IDE's jar file system; the host's (host/HostJarFileSystem) shows the core's jar entries in it. */
public abstract class JarFileSystem extends DeprecatedVirtualFileSystem {
    public VirtualFile getLocalByEntry(VirtualFile entry) {
        String path = entry.getPath();
        int separator = path.indexOf("!/");
        return LocalFileSystem.getInstance().findFileByPath(separator < 0 ? path : path.substring(0, separator));
    }
}
