/* Stand-in for the IDE's diff viewer: showing a diff prints it as a unified diff (java-diff-utils). */
package com.intellij.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.List;

public class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();

    public static DiffManager getInstance() {
        return INSTANCE;
    }

    public void showDiff(Project project, DiffRequest request) {
        if (!(request instanceof SimpleDiffRequest simple)) {
            host.Host.print("diff", request.getTitle());
            return;
        }
        List<String> left = Arrays.asList(simple.getContents().get(0).getText().split("\\n", -1));
        List<String> right = Arrays.asList(simple.getContents().get(1).getText().split("\\n", -1));
        List<String> unified = UnifiedDiffUtils.generateUnifiedDiff(String.valueOf(simple.getContentTitles().get(0)),
            String.valueOf(simple.getContentTitles().get(1)), left, DiffUtils.diff(left, right), 1);
        host.Host.print("diff", simple.getTitle() + "\n" + String.join("\n", unified));
    }
}
