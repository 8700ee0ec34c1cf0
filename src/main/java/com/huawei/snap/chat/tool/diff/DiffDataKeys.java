/*
 * Typed keys for the diff flow's strings: the right-side content path, the original left content,
 * the target right content and the model output lines.
 */
package com.huawei.snap.chat.tool.diff;

import com.intellij.openapi.util.Key;

public interface DiffDataKeys {
    Key<String> RIGHT_CONTENT_PATH = Key.create("req.to.code.diff.right.content.path");
    Key<String> LEFT_ORIGIN_CONTENT = Key.create("req.to.code.diff.left.origin.content");
    Key<String> RIGHT_TARGET_CONTENT = Key.create("req.to.code.diff.right.target.content");
    Key<String> MODEL_OUTPUT_LINES = Key.create("req.to.code.diff.model.output.lines");
}
