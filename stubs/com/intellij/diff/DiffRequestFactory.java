/* Stand-in for the IDE's factory of diff requests: a request over two files shows their documents. */
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class DiffRequestFactory {
    private static final DiffRequestFactory INSTANCE = new DiffRequestFactory();

    public static DiffRequestFactory getInstance() {
        return INSTANCE;
    }

    public DiffRequest createFromFiles(Project project, VirtualFile file1, VirtualFile file2) {
        return new SimpleDiffRequest(file1.getName() + " vs " + file2.getName(),
            DiffContentFactory.getInstance().create(project, file1), DiffContentFactory.getInstance().create(project, file2),
            file1.getPath(), file2.getPath());
    }
}
