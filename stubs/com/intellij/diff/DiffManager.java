/* Stand-in for the IntelliJ Platform's DiffManager (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.intellij.diff;

import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

/** Shows diffs: the host has no window, so a shown diff is printed as a unified diff, tagged [diff]. */
public class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();

    public static DiffManager getInstance() {
        return INSTANCE;
    }

    public DiffRequestPanel createRequestPanel(Project project, Disposable parent, Window window) {
        return new DiffRequestPanel() {
            private final JPanel panel = new JPanel();

            private DiffRequest request;

            @Override
            public void setRequest(DiffRequest request) {
                this.request = request;
            }

            @Override
            public JComponent getComponent() {
                return panel;
            }

            @Override
            public void dispose() {
                request = null;
            }
        };
    }

    public void showDiff(Project project, DiffRequest request) {
        StringBuilder out = new StringBuilder("[diff] ").append(request.getTitle());
        if (request instanceof SimpleDiffRequest simple) {
            List<String> left = lines(simple.getContents().get(0));
            List<String> right = lines(simple.getContents().get(1));
            for (String line : UnifiedDiffUtils.generateUnifiedDiff("left", "right", left,
                DiffUtils.diff(left, right), 0)) {
                out.append('\n').append(line);
            }
        }
        System.out.println(out);
    }

    private static List<String> lines(DiffContent content) {
        if (content instanceof DocumentContent document && document.getDocument() != null) {
            return Arrays.asList(document.getDocument().getText().split("\n", -1));
        }
        return List.of();
    }
}
