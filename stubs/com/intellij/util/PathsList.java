/* Stand-in for the IntelliJ Platform's PathsList (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PathsList {
    private final List<String> paths = new ArrayList<>();

    public void add(String path) {
        if (path != null && !path.isEmpty() && !paths.contains(path)) {
            paths.add(path);
        }
    }

    public void addFirst(String path) {
        if (path != null && !path.isEmpty()) {
            paths.remove(path);
            paths.add(0, path);
        }
    }

    public void addFirst(File file) {
        addFirst(file.getPath());
    }

    public List<String> getPathList() {
        return new ArrayList<>(paths);
    }

    public String getPathsString() {
        return String.join(File.pathSeparator, paths);
    }
}
