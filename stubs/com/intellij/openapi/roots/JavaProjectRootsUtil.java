/* Stand-in for the IntelliJ Platform's JavaProjectRootsUtil (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public class JavaProjectRootsUtil {
    /** A source folder under the build output (target/generated-*, build/generated) holds generated sources. */
    public static boolean isForGeneratedSources(SourceFolder sourceFolder) {
        VirtualFile file = sourceFolder.getFile();
        String path = file != null ? file.getPath() : sourceFolder.getUrl();
        return path.contains("/target/generated") || path.contains("/build/generated");
    }
}
