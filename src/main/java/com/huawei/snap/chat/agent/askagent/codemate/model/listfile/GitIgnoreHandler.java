/*
 * Gathers ignore patterns from every .gitignore from the base directory up to the root, outermost
 * first, and tests relative paths against them. Each pattern is turned into a loose regex. The
 * VirtualFile constructor loads patterns immediately, while the no-arg constructor leaves them
 * empty and basePath null. isIgnored returns true as soon as any pattern matches.
 */
package com.huawei.snap.chat.agent.askagent.codemate.model.listfile;

import com.huawei.extension.utils.Log;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GitIgnoreHandler {
    private List<String> patterns = new ArrayList<>();
    private java.nio.file.Path basePath;

    public GitIgnoreHandler(VirtualFile base) {
        basePath = Paths.get(base.getPath());
        load(base);
    }

    private void load(VirtualFile start) {
        List<VirtualFile> ignores = new ArrayList<>();
        VirtualFile cur = start;
        while (cur != null) {
            VirtualFile gi = cur.findChild(".gitignore");
            if (gi != null && !gi.isDirectory()) {
                ignores.add(gi);
            }
            cur = cur.getParent();
        }
        Collections.reverse(ignores); // 按从最外层目录到当前目录的顺序读取
        for (VirtualFile gi : ignores) {
            try {
                // The file is read from disk through its path, not through the VFS. An unreadable
                // file is logged and skipped while the others still load.
                for (String line : Files.readAllLines(java.nio.file.Path.of(gi.getPath()))) {
                    String s = line.trim();
                    if (!s.isEmpty() && !s.startsWith("#")) {
                        patterns.add(s);
                    }
                }
            } catch (IOException ignored) {
                Log.info("git ignores read allLines ioException{}",ignored);
            }
        }
        // .gitignore文件本身也视为被忽略
        patterns.add(".gitignore");
    }

    public boolean isIgnored(String relPath) {
        // Backslashes are turned into slashes so that Windows-style paths compare against
        // slash-based patterns.
        String norm = relPath.replace("\\", "/");
        for (String p : patterns) {
            if (matches(norm, p)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(String path, String pattern) {
        String pat = pattern.replace("\\", "/");
        // A leading slash anchors the pattern: with "/target", the path must start with "target"
        // before the regex test runs.
        if (pat.startsWith("/")) {
            pat = pat.substring(1);
            if (!path.startsWith(pat)) {
                return false;
            }
        }
        // For example, "*.log" becomes ".*\.log" and is tested as ".*.*\.log.*", so "logs/app.log"
        // matches anywhere in the path.
        String regex = pat.replace(".", "\\.").replace("*", ".*").replace("?", ".");
        return path.matches(".*" + regex + ".*");
    }
}
