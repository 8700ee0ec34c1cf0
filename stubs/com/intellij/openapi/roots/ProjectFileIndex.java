/*
 * Stand-in for the IDE's ProjectFileIndex: the project's content is the files under its base folder
 * (hidden folders and build output left out).
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public interface ProjectFileIndex {
    static ProjectFileIndex getInstance(Project project) {
        return iterator -> {
            String basePath = project.getBasePath();
            VirtualFile base = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
            return base == null || Content.iterate(base, iterator);
        };
    }

    /** Visits every content file and folder until the iterator returns false. */
    boolean iterateContent(ContentIterator iterator);

    /** Walks a folder of the content. */
    final class Content {
        private static final Set<String> SKIPPED = Set.of("node_modules", "target", "build", "out");

        private Content() {
        }

        static boolean iterate(VirtualFile file, ContentIterator iterator) {
            if (!iterator.processFile(file)) {
                return false;
            }
            if (file.isDirectory()) {
                for (VirtualFile child : file.getChildren()) {
                    if (child.getName().startsWith(".") || child.isDirectory() && SKIPPED.contains(child.getName())) {
                        continue;
                    }
                    if (!iterate(child, iterator)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
