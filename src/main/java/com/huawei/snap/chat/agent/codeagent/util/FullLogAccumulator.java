/*
 * Collects a process's output lines in two separate lists, one for stdout and one for stderr.
 * Copy-on-write lists let separate reader threads append while other threads read. Each append
 * returns all the text gathered so far for that stream, rebuilt from every line on each call.
 */
package com.huawei.snap.chat.agent.codeagent.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class FullLogAccumulator {
    private final CopyOnWriteArrayList<String> stdoutLines = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> stderrLines = new CopyOnWriteArrayList<>();

    // 追加一行 stdout，返回完整 stdout
    public String appendStdout(String line) {
        stdoutLines.add(line);
        return getFullStdout();
    }

    // 追加一行 stderr，返回完整 stderr
    public String appendStderr(String line) {
        stderrLines.add(line);
        return getFullStderr();
    }

    // 获取完整 stdout（用换行拼接）
    public String getFullStdout() {
        // Lines are joined with the platform line separator and no trailing separator; an empty
        // list gives "".
        return stdoutLines.stream().collect(Collectors.joining(System.lineSeparator()));
    }

    // 获取完整 stderr
    public String getFullStderr() {
        return stderrLines.stream().collect(Collectors.joining(System.lineSeparator()));
    }

    // 清空
    public void clear() {
        stdoutLines.clear();
        stderrLines.clear();
    }

    // 获取原始行列表
    public List<String> getStdoutLines() {
        // Returns a copy, so callers cannot change the stored lines.
        return new ArrayList<>(stdoutLines);
    }

    public List<String> getStderrLines() {
        return new ArrayList<>(stderrLines);
    }
}
